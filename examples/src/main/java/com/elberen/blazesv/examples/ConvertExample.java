package com.elberen.blazesv.examples;

import com.elberen.blazesv.dsl.converter.DslConverter;
import com.elberen.blazesv.entity.api.dto.dsl.GenericDsl;
import com.elberen.blazesv.entity.api.dto.enums.DslType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Converts a file (RR pair zip, OpenAPI, Swagger, Taurus, CodeSV, WireMock, HAR, WSDL, inspection data,
 * MockLab or generic DSL) and prints the generic DSL of each transaction, then the WireMock and CodeSV
 * forms of the first one. Usage: ConvertExample &lt;file&gt; [verbose]
 */
public class ConvertExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: ConvertExample <file> [verbose]");
            System.exit(2);
        }
        Path file = Paths.get(args[0]);
        DslConverter converter = DslConverter.builder()
                .withRrPairConverter().withSwagger3Converter().withSwagger2Converter().withTaurusConverter()
                .withCodeSvConverter().withWiremockConverter().withHarConverter().withWsdlConverter()
                .withInspectionDataConverter().withMockLabConverter()
                .forPrivateCloud(false)
                .build();
        DslConverter.ConversionType type = DslConverter.ConversionType.valueOf(args.length > 1 && "verbose".equals(args[1]));
        List<GenericDsl> dsls = converter.convertDsl(Files.readAllBytes(file), file.getFileName().toString(), type);

        ObjectMapper mapper = new ObjectMapper();
        for (GenericDsl dsl : dsls) {
            System.out.println(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(dsl));
        }
        System.out.println("WireMock: " + converter.getNativeDsl(DslType.WIREMOCK_DSL, dsls.get(0)));
        System.out.println("CodeSV: " + converter.getNativeDsl(DslType.CODESV_DSL, dsls.get(0)));
    }
}
