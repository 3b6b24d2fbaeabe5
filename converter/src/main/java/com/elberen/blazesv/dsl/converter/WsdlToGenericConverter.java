/*
 * Converts WSDL service descriptions into generic DSL entries; the reverse direction always throws
 * UnsupportedOperationException. The input can be a filesystem path to a file or directory, or raw
 * WSDL text. Both fromWsdlDsl and accepts branch on whether the string names an existing path. Raw
 * text is written to a temporary file so that WsdlDslUtil converts from a file path.
 */
package com.elberen.blazesv.dsl.converter;

import com.elberen.blazect.logging.SimpleBlazeLogger;
import com.elberen.blazect.logging.SimpleBlazeLoggerFactory;
import com.elberen.blazesv.dsl.converter.utils.FileUtils;
import com.elberen.blazesv.dsl.converter.utils.WsdlDslUtil;
import com.elberen.blazesv.entity.api.dto.dsl.GenericDsl;
import com.elberen.blazesv.entity.api.dto.enums.DslType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public class WsdlToGenericConverter extends Converter<List<GenericDsl>, List<String>> {


    private static final SimpleBlazeLogger logger = SimpleBlazeLoggerFactory.getLogger(WsdlToGenericConverter.class);

    public WsdlToGenericConverter() {
        super(WsdlToGenericConverter::toWsdlDsl, nativeDsl -> fromWsdlDsl(nativeDsl, false));
    }

    public WsdlToGenericConverter(boolean verbose) {
        super(WsdlToGenericConverter::toWsdlDsl, nativeDsl -> fromWsdlDsl(nativeDsl, verbose));
    }


    /**
     * assume wsdlDsl can be path to dir or file or raw content
     */
    protected static List<GenericDsl> fromWsdlDsl(List<String> wsdlDsls, boolean verbose) {
        Path wsdlPath = null;
        boolean isCreatedTempWsdlFile = false;
        try {
            // Only the first string is used; an empty list makes get(0) throw
            // IndexOutOfBoundsException.
            String wsdlDsl = wsdlDsls.get(0);
            // A string that does not name an existing file or directory is treated as raw WSDL
            // content.
            if (!isPathExist(wsdlDsl)) {
                wsdlPath = WsdlDslUtil.writeWsdlContentToFile(wsdlDsl);
                // The flag is set only after the write succeeds, so a failing write leaves nothing
                // for finally to delete.
                isCreatedTempWsdlFile = true;
            } else {
                wsdlPath = WsdlDslUtil.getMainWsdlFilePath(Paths.get(wsdlDsl));
            }

            return WsdlDslUtil.convertToGenericDsl(wsdlPath);
        } finally {
            // The temporary file is removed even when the conversion throws; a failed delete is
            // only logged.
            if (isCreatedTempWsdlFile) {
                try {
                    Files.delete(wsdlPath);
                } catch (IOException e) {
                    logger.debug("error deleting temp file {} reason: ", wsdlPath, e);
                }
            }
        }
    }


    protected static List<String> toWsdlDsl(List<GenericDsl> genericDsl) {
        throw new UnsupportedOperationException("Converting from Generic DSL to Wsdl is not supported.");
    }

    @Override
    public boolean accepts(String dslOrPath) {

        // For a path, this is true if any WSDL file found under it is valid with a service tag. An
        // IOException while listing returns false.
        if (isPathExist(dslOrPath)) {
            try {
                return check(FileUtils.getAllWsdlFilePaths(Paths.get(dslOrPath)));
            } catch (IOException e) {
                logger.debug("error loading files", e);
                return false;
            }
        } else {
            return check(dslOrPath);
        }
    }

    /**
     * This is true for existing files and directories alike, so raw content is recognised only by
     * not matching a path.
     */
    private static boolean isPathExist(String dslOrPath) {
        File file = new File(dslOrPath);
        return file.exists();
    }

    @Override
    public DslType getType() {
        return DslType.WSDL;
    }

    @Override
    public int getWeight() {
        return 9;
    }

    private boolean check(List<Path> pathToDir) {
        return pathToDir.stream().anyMatch(this::check);
    }

    private boolean check(Path path) {
        return WsdlDslUtil.isValidWsdlWithServiceTag(path);
    }

    private boolean check(String fileContent) {
        return WsdlDslUtil.isValidWsdlWithServiceTag(fileContent);
    }
}
