/*
 * Registers two DslConverter beans built from the same set of format converters, differing only in
 * the private-cloud flag, and the qualifier names let injection points pick either variant.
 */
package com.elberen.blazesv.config;

import com.elberen.blazesv.dsl.converter.DslConverter;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ConverterConfig {

  @Bean
  @Qualifier("publicCloudConverter")
  public DslConverter publicCloudConverter() {
    // The converter list is repeated in privateCloudConverter, so a converter added only here is
    // registered only in the public-cloud bean.
    return DslConverter.builder()
        .withRrPairConverter()
        .withSwagger3Converter()
        .withSwagger2Converter()
        .withTaurusConverter()
        .withCodeSvConverter()
        .withWiremockConverter()
        .withHarConverter()
        .withWsdlConverter()
        .forPrivateCloud(false)
        .build();
  }

  @Bean
  @Qualifier("privateCloudConverter")
  public DslConverter privateCloudConverter() {
    return DslConverter.builder()
        .withRrPairConverter()
        .withSwagger3Converter()
        .withSwagger2Converter()
        .withTaurusConverter()
        .withCodeSvConverter()
        .withWiremockConverter()
        .withHarConverter()
        .withWsdlConverter()
        .forPrivateCloud(true)
        .build();
  }
}
