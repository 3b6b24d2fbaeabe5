package com.elberen.blazesv.dsl.converter;

import com.elberen.blazect.logging.SimpleBlazeLogger;
import com.elberen.blazect.logging.SimpleBlazeLoggerFactory;
import com.elberen.blazesv.dsl.converter.exception.DslContentException;
import com.elberen.blazesv.dsl.converter.utils.DslUtils;
import com.elberen.blazesv.dsl.converter.utils.FileUtils;
import com.elberen.blazesv.entity.api.dto.dsl.GenericDsl;
import com.elberen.blazesv.entity.api.dto.enums.DslType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.ReadOnlyFileSystemException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import lombok.Builder;
import lombok.Generated;

/**
 * Class that exposes public methods for conversion of dsl in various formats.
 */
public class DslConverter {

    private static final SimpleBlazeLogger logger = SimpleBlazeLoggerFactory.getLogger(DslConverter.class);

    private CodeSvToGenericConverter codeSvConverter;
    private WiremockToGenericConverter wiremockConverter;

    /**
     * Converters used for verbose type requests. Some formats, like recording, HAR or inspection data,
     * are parsed here by their verbose variants.
     */
    private SortedSet<Converter<List<GenericDsl>, List<String>>> verboseConvertersSet;
    private SortedSet<Converter<List<GenericDsl>, List<String>>> convertersSet;
    private GenericConverter genericConverter;

    private MockLabToGenericConverter mockLabConverter;

    private ConversionTarget conversionTarget;

    @Builder
    public DslConverter(SortedSet<Converter<List<GenericDsl>, List<String>>> verboseConvertersSet,
                 SortedSet<Converter<List<GenericDsl>, List<String>>> convertersSet,
                 CodeSvToGenericConverter codeSvConverter,
                 WiremockToGenericConverter wiremockConverter,
                 MockLabToGenericConverter mockLabConverter,
                 boolean forPrivateCloud) {
        this.verboseConvertersSet = verboseConvertersSet;
        this.convertersSet = convertersSet;
        this.codeSvConverter = codeSvConverter;
        this.wiremockConverter = wiremockConverter;
        this.mockLabConverter = mockLabConverter;

        this.conversionTarget = ConversionTarget.valueOf(forPrivateCloud);
        this.genericConverter = new GenericConverter(conversionTarget);

        this.convertersSet.add(genericConverter);
        this.verboseConvertersSet.add(genericConverter);
    }

    public String getNativeDsl(DslType dslType, GenericDsl dsl) {
        List<String> dsls;
        if (dsl == null) {
            throw new DslContentException("Invalid generic dsl.");
        }
        if (dslType == null) {
            throw new DslContentException("Dsl type cannot be null.");
        }

        switch (dslType) {
            case CODESV_DSL:
                if (codeSvConverter == null) {
                    throw new IllegalArgumentException("CodeSV converter was not initialized");
                }
                dsls = codeSvConverter.convertFromGeneric(Collections.singletonList(dsl));
                if (dsls != null && !dsls.isEmpty()) {
                    return dsls.get(0);
                }
                break;
            case WIREMOCK_DSL:
                if (wiremockConverter == null) {
                    throw new IllegalArgumentException("Wiremock converter was not initialized");
                }
                dsls = wiremockConverter.convertFromGeneric(Collections.singletonList(dsl));
                if (dsls != null && !dsls.isEmpty()) {
                    return dsls.get(0);
                }
                break;
            case GENERIC_DSL:
                if (genericConverter == null) {
                    throw new IllegalArgumentException("Generic converter was not initialized");
                }
                dsls = genericConverter.convertFromGeneric(Collections.singletonList(dsl));
                if (dsls != null && !dsls.isEmpty()) {
                    return dsls.get(0);
                }
        }

        return "";
    }

    /**
     * Method to iterate provided converters to parse provided dsl. Dsl must be a string representation of native
     * dsl (like HAR, Swagger, etc). The verbose or the simple converter set is used depending on provided
     * conversion type; the first converter accepting the dsl does the conversion.
     *
     * @param dsl        string representation of native dsl format (like HAR, Swagger, etc).
     * @param forPrivateCloud indicates if the dsl will be hosted in private or in lordavo cloud.
     * @return List<GenericDsl> list of parsed dsl instances.
     */
    public List<GenericDsl> getGenericDslList(String dsl, ConversionType type, ConversionTarget forPrivateCloud) {
        if (type == ConversionType.VERBOSE) {
            return getGenericDslList(dsl, verboseConvertersSet, forPrivateCloud);
        } else {
            return getGenericDslList(dsl, convertersSet, forPrivateCloud);
        }
    }

    private List<GenericDsl> getGenericDslList(String dsl, Set<Converter<List<GenericDsl>, List<String>>> converters, ConversionTarget conversionTarget) {
        for (Converter<List<GenericDsl>, List<String>> converter : converters) {
            if (converter.accepts(dsl)) {
                List<GenericDsl> convertedDsls;
                if (converter.getType().equals(DslType.MOCKLAB_DSL)) {
                    convertedDsls = converter.convertFromNative(getDslAsList(dsl));
                } else {
                    convertedDsls = converter.convertFromNative(Collections.singletonList(dsl));
                }

                if(conversionTarget == ConversionTarget.PUBLIC_CLOUD) {
                    convertedDsls.forEach(d -> DslUtils.createHostAndPathFromUrlMatcher(d.getRequestDsl()));
                }

                if (convertedDsls.isEmpty()) {
                    throw new DslContentException("No valid dsl found.");
                }
                return convertedDsls;
            }
        }
        throw new DslContentException("Unknown dsl format.");
    }

    private List<String> getDslAsList(String dsl) {
        try {
            JsonNode je = Converter.MAPPER.readValue(dsl, JsonNode.class);

            if (je == null || !je.isObject()) {
                return null;
            }

            ObjectNode arrayObject = (ObjectNode) je;
            if (arrayObject.size() == 0 || arrayObject.get("mappings") == null || !arrayObject.get("mappings").isArray()) {
                return null;
            }

            Iterator<JsonNode> mappings = arrayObject.get("mappings").iterator();
            ArrayList<String> mappingString = new ArrayList<>();

            while (mappings.hasNext()) {
                mappingString.add(mappings.next().toString());
            }

            return mappingString;
        } catch (Exception e) {
            logger.debug("something went wrong when creating list");
        }
        return null;
    }

    /**
     * Converts the provided transaction to generic dsl. Zip archives are unzipped to a temporary folder first.
     *
     * @param file - The actual transaction.
     * @param originalName - The name of the original transaction.
     * @param type - The type of the request.
     * @return - A list of converted requests.
     */
    public List<GenericDsl> convertDsl(byte[] file, String originalName, ConversionType type) {
        if (file == null) {
            return Collections.emptyList();
        }

        List<GenericDsl> genericDsls = new ArrayList<>();

        if ((originalName != null) && originalName.endsWith(".zip")) {

            Path tmpFolderForSpecFiles = FileUtils.unzipMultipartToTempFolder(file, originalName);
            String macZipGeneratedFolder = null;

            FileSystem fs = null;
            try {
                fs = tmpFolderForSpecFiles.getFileSystem();
                macZipGeneratedFolder = tmpFolderForSpecFiles.getFileSystem().getSeparator() + "__MACOSX";
            } catch (ReadOnlyFileSystemException e) {
                logger.error("Unable to obtain FileSystem.");
            } finally {
                try {
                    if (fs != null) {
                        fs.close();
                    }
                } catch (Exception e) {
                    logger.warn("Unable to close FileSystem.");
                }
            }

            Path macOsxFolderPath = Paths.get(tmpFolderForSpecFiles.toString() + macZipGeneratedFolder);

            if (tmpFolderForSpecFiles != null) {
                try {
                    if (Files.exists(macOsxFolderPath)) {
                        FileUtils.deleteDirectoryWithContent(macOsxFolderPath);
                    }
                } catch (IOException e) {
                    logger.error("Cannot delete hidden unzipped directory with transaction specification sources.", e);
                }
                String strinTmpPath = tmpFolderForSpecFiles.toString();
                try {
                    genericDsls = getGenericDslList(strinTmpPath, type, conversionTarget);
                } finally {
                    try {
                        FileUtils.deleteDirectoryWithContent(tmpFolderForSpecFiles);
                    } catch (IOException e) {
                        logger.warn("Cannot delete temporary directory with transaction specification sources.");
                    }
                }
            }

        } else {
            String content = new String(file, StandardCharsets.UTF_8);
            genericDsls = getGenericDslList(content, type, conversionTarget);

        }

        return genericDsls;
    }

    public static class DslConverterBuilder {

        private SortedSet<Converter<List<GenericDsl>, List<String>>> verboseConvertersSet =
                new TreeSet<>(Comparator.comparing(Converter::getWeight));

        private SortedSet<Converter<List<GenericDsl>, List<String>>> convertersSet =
                new TreeSet<>(Comparator.comparing(Converter::getWeight));

        @Generated
        private CodeSvToGenericConverter codeSvConverter;
        @Generated
        private WiremockToGenericConverter wiremockConverter;
        @Generated
        private MockLabToGenericConverter mockLabConverter;

        boolean forPrivateCloud;

        public DslConverterBuilder forPrivateCloud(boolean forPrivateCloud) {
            this.forPrivateCloud = forPrivateCloud;
            return this;
        }

        public DslConverterBuilder withRrPairConverter() {
            RrPairToGenericConverter converter = new RrPairToGenericConverter();
            convertersSet.add(converter);
            verboseConvertersSet.add(converter);

            return this;
        }

        public DslConverterBuilder withSwagger3Converter() {
            Swagger3ToGenericConverter converter = new Swagger3ToGenericConverter();
            convertersSet.add(converter);
            verboseConvertersSet.add(converter);

            return this;
        }

        public DslConverterBuilder withSwagger2Converter() {
            Swagger2ToGenericConverter converter = new Swagger2ToGenericConverter();
            convertersSet.add(converter);
            verboseConvertersSet.add(converter);

            return this;
        }

        public DslConverterBuilder withTaurusConverter() {
            convertersSet.add(new TaurusRecordingToGenericConverter());
            verboseConvertersSet.add(new TaurusRecordingToGenericConverter(true));

            return this;
        }

        public DslConverterBuilder withCodeSvConverter() {
            CodeSvToGenericConverter converter = new CodeSvToGenericConverter();
            convertersSet.add(converter);
            verboseConvertersSet.add(converter);
            codeSvConverter = converter;

            return this;
        }

        public DslConverterBuilder withWiremockConverter() {
            WiremockToGenericConverter converter = new WiremockToGenericConverter();
            convertersSet.add(converter);
            verboseConvertersSet.add(converter);
            wiremockConverter = converter;

            return this;
        }

        public DslConverterBuilder withMockLabConverter() {
            MockLabToGenericConverter converter = new MockLabToGenericConverter();
            convertersSet.add(converter);
            verboseConvertersSet.add(converter);
            mockLabConverter = converter;

            return this;
        }

        public DslConverterBuilder withHarConverter() {
            convertersSet.add(new HarToGenericConverter());
            verboseConvertersSet.add(new HarToGenericConverter(true));

            return this;
        }

        public DslConverterBuilder withWsdlConverter() {
            WsdlToGenericConverter converter = new WsdlToGenericConverter();
            convertersSet.add(converter);
            verboseConvertersSet.add(converter);

            return this;
        }

        public DslConverterBuilder withInspectionDataConverter() {
            convertersSet.add(new InspectionDataToGenericConverter());
            verboseConvertersSet.add(new InspectionDataToGenericConverter(true));

            return this;
        }

    }

    public enum ConversionTarget {
        PRIVATE_CLOUD,
        PUBLIC_CLOUD;


        public static ConversionTarget valueOf(Boolean forPrivateCloud) {
            return Boolean.TRUE.equals(forPrivateCloud) ? PRIVATE_CLOUD : PUBLIC_CLOUD;
        }
    }

    public enum ConversionType {
        SIMPLE,
        VERBOSE;

        public static ConversionType valueOf(Boolean verbose) {
            return Boolean.TRUE.equals(verbose) ? VERBOSE : SIMPLE;
        }
    }
}
