/*
 * Moves request/response pairs and swagger or WSDL bundles between zip archives and the file
 * system. createZipFromMap writes map entries into a zip, and the two RrPair writers feed it
 * generated names such as rr-req.txt, rr-rsp1.txt or rr1/rr-req.txt. generateRrPairFromDirectory
 * reads such a tree back by finding each -req file and collecting the numbered -rsp files beside
 * it. unzipMultipartToTempFolder unpacks zip bytes into a new temporary directory through
 * unzipFile; the lookup methods walk an unpacked tree for index, json, yaml or wsdl files, and
 * deleteDirectoryWithContent removes a tree.
 */
package com.elberen.blazesv.dsl.converter.utils;

import com.elberen.blazect.logging.SimpleBlazeLogger;
import com.elberen.blazect.logging.SimpleBlazeLoggerFactory;
import com.elberen.blazesv.dsl.converter.FileChecker;
import com.elberen.blazesv.dsl.converter.RrPair;
import com.elberen.blazesv.dsl.converter.exception.DslContentException;
import com.elberen.blazesv.dsl.converter.exception.RrPairParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.io.IOUtils;

/**
 * Utils for handling zipped swaggers
 */
public class FileUtils {

    private static final SimpleBlazeLogger logger = SimpleBlazeLoggerFactory.getLogger(FileUtils.class);

    private static final String REQUEST_SUFFIX = "-req";
    private static final String RESPONSE_SUFFIX = "-rsp";
    private static final String RR_EXTENSION = ".txt";
    private static final String RR_EXTENSION_XML = ".xml";
    private static final String RR_EXTENSION_JSON = ".json";
    /**
     * A request file name ends with -req plus .txt, .xml or .json, and that extension also selects
     * the responses, so a request written as orders-req.xml is paired with orders-rsp1.xml,
     * orders-rsp2.xml and so on.
     */
    private static final String REQUEST_FILENAME_END = REQUEST_SUFFIX + "" + RR_EXTENSION;
    private static final String REQUEST_FILENAME_XML_END = REQUEST_SUFFIX + "" + RR_EXTENSION_XML;
    private static final String REQUEST_FILENAME_JSON_END = REQUEST_SUFFIX + "" + RR_EXTENSION_JSON;

    /**
     * getMainSwaggerFilePath looks for the root file of a bundle under one of these two names.
     */
    private static final String MAIN_YAML_SWAGGER_FILE_NAME_IN_BUNDLE = "index.yaml";
    private static final String MAIN_JSON_SWAGGER_FILE_NAME_IN_BUNDLE = "index.json";

    private static final String JSON_EXT = "json";
    private static final String YAML_EXT = "yaml";
    private static final String WSDL_EXT = "wsdl";

    /**
     * Base name for every generated archive entry, giving rr-req.txt and rr-rspN.txt, plus rrN
     * folders when several pairs are zipped together.
     */
    private static final String TEMPORARY_RR_NAME = "rr";

    public static final int TX_MAX_BODY_SIZE = 5242880; // 5MB

    private static final String REQ_FILE_INVALID = "Request file name is invalid.";

    /**
     * Method is mapping Filename:FileContent elements of @param filesAsMap to stream.
     *
     * @param filesAsMap  map of filenames and string content
     * @param outputStream output stream for zip to process
     */
    public static void createZipFromMap(Map<String, String> filesAsMap, OutputStream outputStream) {
        // Nothing is written when either argument is null. Each key becomes an entry path, so a
        // key such as rr1/rr-req.txt creates a folder inside the archive, and each value is stored
        // as its UTF-8 bytes.
        if (filesAsMap != null && outputStream != null) {
            ZipOutputStream zos = new ZipOutputStream(outputStream);
            try {
                for (Map.Entry<String, String> fileForZip : filesAsMap.entrySet()) {
                    ZipEntry e = new ZipEntry(fileForZip.getKey());
                    zos.putNextEntry(e);
                    zos.write(fileForZip.getValue().getBytes(StandardCharsets.UTF_8));
                    zos.closeEntry();
                }
                // finish completes the archive without closing the underlying stream, so the
                // caller still owns outputStream and must close it.
                zos.finish();
                zos.flush();

            } catch (IOException e) {
                // Write failures are logged and turned into the unchecked DslContentException, and
                // the original IOException is not attached to it.
                logger.warn("Failed to process zip file");
                throw new DslContentException("Failed to process zip file.");
            }
        }
    }

    /**
     * Zips one pair flat at the archive root: the request as rr-req.txt and the responses numbered
     * from 1 in list order, so two responses give rr-rsp1.txt and rr-rsp2.txt, and an empty list
     * gives only the request. A null request or response list throws IllegalArgumentException,
     * while a null argument writes nothing.
     */
    public static void createZipFromRrPair(RrPair rrPair, OutputStream outputStream) {
        if (rrPair != null && outputStream != null) {
            Map<String, String> rrPairAsMap = new HashMap<>();
            if (rrPair.getRequest() != null && rrPair.getResponses() != null) {
                rrPairAsMap.put(TEMPORARY_RR_NAME + REQUEST_SUFFIX + RR_EXTENSION, rrPair.getRequest());
                for (int i = 0; i < rrPair.getResponses().size(); i++) {
                    rrPairAsMap.put(TEMPORARY_RR_NAME + RESPONSE_SUFFIX + (i + 1) + RR_EXTENSION, rrPair.getResponses().get(i));
                }
            } else {
                throw new IllegalArgumentException("RR Pair request cannot be found.");
            }
            createZipFromMap(rrPairAsMap, outputStream);
        }
    }

    /**
     * Like createZipFromRrPair, but each pair gets its own folder rr1, rr2 and so on in list
     * order, so the second pair's first response lands at rr2/rr-rsp1.txt. A pair with a null
     * request or null responses throws IllegalArgumentException before anything is written,
     * because the map is only zipped after the loop.
     */
    public static void createZipFromRrPairList(List<RrPair> rrPairs, OutputStream outputStream) {
        if (rrPairs != null && outputStream != null) {
            Map<String, String> rrPairAsMap = new HashMap<>();
            int dirIndex = 1;
            for (RrPair rrPair : rrPairs) {
                if (rrPair.getRequest() != null && rrPair.getResponses() != null) {
                    // With an empty suffix the parts join to names such as rr1/rr-req.txt.
                    rrPairAsMap.put(generateFilenameFromParts(TEMPORARY_RR_NAME + dirIndex, TEMPORARY_RR_NAME + REQUEST_SUFFIX, "", RR_EXTENSION), rrPair.getRequest());
                    for (int k = 0; k < rrPair.getResponses().size(); k++) {
                        rrPairAsMap.put(generateFilenameFromParts(TEMPORARY_RR_NAME + dirIndex, TEMPORARY_RR_NAME + RESPONSE_SUFFIX + (k + 1), "", RR_EXTENSION), rrPair.getResponses().get(k));
                    }
                } else {
                    throw new IllegalArgumentException("RR Pair request cannot be found.");
                }
                dirIndex++;
            }

            createZipFromMap(rrPairAsMap, outputStream);
        }
    }

    /**
     * Method to generate RrPair from unzipped rr-pair.
     * Expect format same as method createZipFromMap()
     *
     * @param directory path of unzipped rr pair directory
     * @return list of rr pair objects
     * @throws IOException in case of no IO rights for reading file or directory
     */

    public static List<RrPair> generateRrPairFromDirectory(Path directory) throws IOException {
        // The path must be non-null and name an existing directory; both checks raise
        // RrPairParseException before the tree is walked.
        if (directory == null) {
            throw new RrPairParseException("Directory path is empty.");
        } else {
            File file = new File(directory.toString());
            if (!file.isDirectory()) {
                throw new RrPairParseException(String.format("Directory %s does not exist.", directory.toString()));
            }
        }

        // request files found in directory
        List<Path> requestFiles = null;

        // Files.walk descends into every subfolder, so requests are found across the whole tree,
        // for example rr1/rr-req.txt and rr2/rr-req.json; the ending test is on the full path
        // string and is case-sensitive.
        try (Stream<Path> walk = Files.walk(directory)) {
            if (walk != null) {
                requestFiles = walk
                        .filter(m -> m.toString().endsWith(REQUEST_FILENAME_END)
                                || m.toString().endsWith(REQUEST_FILENAME_XML_END)
                                || m.toString().endsWith(REQUEST_FILENAME_JSON_END))
                        .collect(Collectors.toList());
            }
        }

        // A tree without any request file is rejected rather than yielding an empty list.
        if (requestFiles == null || requestFiles.size() == 0) {
            throw new RrPairParseException("No request files found.");
        }

        Long nullRequestFiles = requestFiles.stream().filter(req -> req == null).count();
        if (nullRequestFiles > 0) {
            throw new RrPairParseException(REQ_FILE_INVALID);
        }

        List<RrPair> rrPairList = new ArrayList<>();

        for (Path requestFile : requestFiles) {

            // The request is read as UTF-8 and its first line normalised before validation, so a
            // line like "GET  /a   HTTP/1.1" with doubled spaces still splits into the three parts
            // that RrPairUtils expects.
            String request = org.apache.commons.io.FileUtils.readFileToString(requestFile.toFile(), StandardCharsets.UTF_8);
            request = collapseRequestLineSpaces(request);

            // One invalid request aborts the whole call, and pairs already built are discarded
            // with the exception.
            if (!RrPairUtils.isRequestValid(request)) {
                throw new RrPairParseException("Request file path is invalid or null.");
            }

            RrPair rrPair = new RrPair();
            rrPair.setRequest(request);

            String requestFileName = "";
            if (requestFile.getFileName() != null) {
                Path requestFileNamePath = requestFile.getFileName();
                if (requestFileNamePath != null) {
                    requestFileName = requestFileNamePath.toString();
                }
            } else {
                throw new RrPairParseException("Request file path is invalid [create from unzipped rr-pair].");
            }

            if (requestFileName == null
                    || (requestFileName.endsWith(RR_EXTENSION) && !requestFileName.contains(REQUEST_FILENAME_END)))
                throw new RrPairParseException(REQ_FILE_INVALID);

            if (requestFileName.endsWith(RR_EXTENSION_XML) && !requestFileName.contains(REQUEST_FILENAME_XML_END)) {
                throw new RrPairParseException(REQ_FILE_INVALID);
            }

            if (requestFileName.endsWith(RR_EXTENSION_JSON) && !requestFileName.contains(REQUEST_FILENAME_JSON_END)) {
                throw new RrPairParseException(REQ_FILE_INVALID);
            }

            // The extension picks the ending to strip from the name and the extension the
            // responses must share; responses are then looked up only in the request file's own
            // folder.
            if (requestFileName.endsWith(RR_EXTENSION)) {
                getResponseFilesAndAddToRrPair(requestFile.getParent(), rrPair, requestFileName, REQUEST_FILENAME_END, RR_EXTENSION);
            } else if (requestFileName.endsWith(RR_EXTENSION_XML)) {
                getResponseFilesAndAddToRrPair(requestFile.getParent(), rrPair, requestFileName, REQUEST_FILENAME_XML_END, RR_EXTENSION_XML);
            } else if (requestFileName.endsWith(RR_EXTENSION_JSON)) {
                getResponseFilesAndAddToRrPair(requestFile.getParent(), rrPair, requestFileName, REQUEST_FILENAME_JSON_END, RR_EXTENSION_JSON);
            }

            // Each pair is stamped with the time it was read, and the list follows the order in
            // which Files.walk returned the request files.
            rrPair.setTimestamp(new Date());
            rrPairList.add(rrPair);
        }

        return rrPairList;
    }

    /**
     * Fills rrPair with the responses stored next to one request file. The prefix is the request
     * name up to its -req ending plus -rsp, so for orders-req.json it is orders-rsp and matches
     * orders-rsp1.json and orders-rsp2.json; only files directly in that folder are searched, not
     * subfolders.
     */
    private static void getResponseFilesAndAddToRrPair(Path directory, RrPair rrPair,
                                                       String requestFileName, String requestFilenameEnd, String rrExtension) throws IOException {
        List<Path> responseFiles;
        // The caller only passes names that contain requestFilenameEnd, so indexOf never returns
        // -1 here and the substring is the part before the first occurrence.
        final String responsePrefix = (requestFileName.substring(0, requestFileName.indexOf(requestFilenameEnd))) + RESPONSE_SUFFIX;
        try (Stream<Path> walk = Files.walk(directory, 1)) {
            if (walk != null) {
                // Only regular files count, so a folder whose name looks like a response is
                // ignored.
                List<Path> filesInDir = walk.filter(path -> Files.isRegularFile(path)).collect(Collectors.toList());

                responseFiles = filesInDir.stream().filter(f -> f.getFileName() != null)
                        .filter(m -> (m.getFileName().toString().startsWith(responsePrefix)
                                && m.getFileName().toString().endsWith(rrExtension)))
                        // in the order of their numbers: a shorter number is smaller, so rsp2 comes before rsp10
                        .sorted(Comparator.comparing((Path m) -> m.getFileName().toString().length())
                                .thenComparing(m -> m.getFileName().toString()))
                        .collect(Collectors.toList());
            } else {
                responseFiles = null;
            }
        }

        // A request without at least one matching response fails the whole parse.
        if (responseFiles == null || responseFiles.size() == 0) {
            throw new RrPairParseException("No response files found.");
        } else {
            rrPair.setResponses(new ArrayList<>());
            for (Path responseFile : responseFiles) {
                String response;
                // Each response is read as UTF-8 and must pass isResponseValid; the first failing
                // file stops parsing with RrPairParseException.
                try (FileInputStream fis = new FileInputStream(responseFile.toFile())) {
                    response = IOUtils.toString(fis, StandardCharsets.UTF_8);
                }

                if (!RrPairUtils.isResponseValid(response)) {
                    throw new RrPairParseException("Response is invalid.");
                }

                rrPair.getResponses().add(response);
            }
        }
    }

    /**
     * Replaces each run of whitespace in the first line with one space and leaves the line break
     * and the rest untouched, so "GET\t/x  HTTP/1.1\r\nHost: a" becomes "GET /x HTTP/1.1\r\nHost:
     * a". Text without a line break is returned as is. If CRLF occurs anywhere, the first CRLF is
     * the split point even when a bare LF comes earlier.
     */
    private static String collapseRequestLineSpaces(String request) {
        int indexOfFirstPart = request.contains("\r\n") ? request.indexOf("\r\n") : request.indexOf("\n");
        if (indexOfFirstPart != -1) {
            String requestFirstPart = request.substring(0, indexOfFirstPart);
            String requestSecondPart = request.substring(indexOfFirstPart);

            requestFirstPart = requestFirstPart.replaceAll("\\s+", " ");
            request = requestFirstPart + requestSecondPart;
        }

        return request;
    }

    /**
     * Method for unzipping archived file into @param outputDir.
     */
    public static void unzipFile(String outputDir, byte[] body) {
        // Writes the bytes to a temporary file, extracts it with zip4j into outputDir, and in
        // finally closes the stream and deletes the temporary file whether or not extraction
        // worked. Any failure, including a null body, becomes DslContentException without the
        // original cause.
        FileOutputStream fos = null;
        File tempFile = null;
        try {
            tempFile = File.createTempFile("temp", "zip", null);
            fos = new FileOutputStream(tempFile);
            fos.write(body);
            ZipFile zipFile = new ZipFile(tempFile);
            zipFile.extractAll(outputDir);
        } catch (Exception e) {
            throw new DslContentException("Failed to unzip provided zipped swagger.");
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    logger.warn("Failed to close stream after unzip.");
                }
            }
            if (tempFile != null) {
                tempFile.delete();
            }
        }
    }

    /**
     * Method unzipping an archive into temporary folder
     */
    public static Path unzipMultipartToTempFolder(byte[] file, String originalName) {
        try {
            // Creates a uniquely named folder under java.io.tmpdir, or /tmp when that property is
            // unset, whose name starts with originalName followed by a random UUID, and extracts
            // the archive into it. Nothing here removes the folder; deleteDirectoryWithContent can
            // do that once the caller is done.
            String tmpRoot = System.getProperty("java.io.tmpdir", "/tmp");
            Path unzipPath = Files.createTempDirectory(Paths.get(tmpRoot), originalName + UUID.randomUUID().toString());
            FileUtils.unzipFile(unzipPath.toString(), file);
            return unzipPath;
        } catch (Exception e) {
            throw new DslContentException("Failed to unzip provided zipped swagger to temporary folder.");
        }
    }

    /**
     * Check if provided path contains json or yaml files accepted by the checker
     *
     * @param dir path to check in
     * @param swaggerChecker checker applied to each json or yaml file
     * @return true if at least one file was accepted by the checker
     */
    public static boolean isZippedSwaggerBundle(Path dir, FileChecker swaggerChecker) {
        // Walks the whole tree and runs the checker on every non-directory whose path ends in json
        // or yaml in any letter case, so a .yml file is not considered. The loop does not stop at
        // the first acceptance, so the checker sees each candidate. An I/O error during the walk
        // becomes DslContentException.
        List<Path> filesInDir;
        boolean containsJsonOrYaml = false;
        try (Stream<Path> walk = Files.walk(dir)) {
            if (walk != null) {
                filesInDir = walk.collect(Collectors.toList());
                // check if any json or yaml file is accepted by the checker
                for (Path swaggerFilePath : filesInDir) {
                    if (!swaggerFilePath.toFile().isDirectory()) {
                        if (isYamlJsonFile(swaggerFilePath)) {
                            if (swaggerChecker.check(swaggerFilePath)) {
                                containsJsonOrYaml = true;
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new DslContentException(String.format("Could not find swagger 3 files in unzipped folder %s.", dir));
        }
        return containsJsonOrYaml;
    }

    /**
     * Returns every regular file in the tree whose path ends in wsdl in any letter case, or an
     * empty list when there is none; an IOException from the walk reaches the caller.
     */
    public static List<Path> getAllWsdlFilePaths(Path dir) throws IOException {
        List<Path> filesInDir;
        try (Stream<Path> walk = Files.walk(dir)) {
            if (walk != null) {
                filesInDir = walk.filter(v -> v.toFile().isFile() && isWsdlFile(v)).collect(Collectors.toList());
            } else {
                filesInDir = new ArrayList<>();
            }
        }
        return filesInDir;
    }

    /**
     * Returns the first walked path that matches one of the index file names, and throws
     * DslContentException when none matches. An I/O error during the walk returns null instead of
     * throwing, so callers face both outcomes.
     */
    public static Path getMainSwaggerFilePath(Path dir) {
        List<Path> filesInDir;
        try (Stream<Path> walk = Files.walk(dir)) {
            if (walk != null) {
                filesInDir = walk.filter(f -> f.getFileName().toString().endsWith(MAIN_JSON_SWAGGER_FILE_NAME_IN_BUNDLE)
                        || f.getFileName().endsWith(MAIN_YAML_SWAGGER_FILE_NAME_IN_BUNDLE)).collect(Collectors.toList());
                if (!filesInDir.isEmpty()) {
                    return filesInDir.get(0);
                }
            }

        } catch (IOException e) {
            return null;
        }

        throw new DslContentException("Could not find index swagger file, root file in zip bundle should have name " + MAIN_YAML_SWAGGER_FILE_NAME_IN_BUNDLE + " or " + MAIN_JSON_SWAGGER_FILE_NAME_IN_BUNDLE + ".");
    }

    public static void deleteDirectoryWithContent(Path directory) throws IOException {
        try (Stream<Path> walk = Files.walk(directory)) {
            if (walk != null) {
                // Reverse order puts children before their parents, so a/b/c comes before a/b and
                // a/b before a, and each folder is already empty by the time File.delete reaches
                // it.
                walk.filter(f -> f != null).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /**
     * Joins the folder and the file parts with "/", the separator zip entry names use on every
     * platform: ("rr2", "rr-rsp1", "", ".txt") gives rr2/rr-rsp1.txt.
     */
    private static String generateFilenameFromParts(String directory, String filename, String suffix, String ext) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder
                .append(directory)
                .append("/")
                .append(filename)
                .append(suffix)
                .append(ext);

        return stringBuilder.toString();
    }

    /**
     * Downloads the whole resource at fileUrl into memory through java.net.URL; a malformed URL or
     * any read failure is logged and rethrown as IllegalArgumentException carrying the URL and the
     * cause.
     */
    public static byte[] getContentFromUrl(String fileUrl) {
        byte[] content = null;
        try {
            URL url = new URL(fileUrl);
            content = IOUtils.toByteArray(url);
        } catch (Exception e) {
            String errorMsg = String.format("%s: %s", "Could not download file from Url", fileUrl);
            logger.warn(errorMsg, e);
            throw new IllegalArgumentException(errorMsg, e);
        }
        return content;
    }

    /**
     * Compares the lower-cased path, so both x.JSON and a.yaml match.
     */
    private static boolean isYamlJsonFile(Path file) {
        return file != null && (file.toString().toLowerCase().endsWith(JSON_EXT) || file.toString().toLowerCase().endsWith(YAML_EXT));
    }

    private static boolean isWsdlFile(Path file) {
        return file != null && file.toString().toLowerCase().endsWith(WSDL_EXT);
    }

}
