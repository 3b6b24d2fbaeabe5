package com.elberen.blazesv.util;

import com.elberen.blazect.utils.json.JsonUtils;
import com.elberen.blazesv.entity.api.dto.TransactionDto;
import com.elberen.blazesv.entity.api.dto.dsl.GenericDsl;
import com.elberen.blazesv.entity.api.dto.dsl.RequestDsl;
import com.elberen.blazesv.entity.api.dto.dsl.ResponseDsl;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import joptsimple.internal.Strings;

public class StringUtils {

    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("MMMM_dd_hh:mm:ss:SSS a");
    private static final String ANY_PATH_VARIABLE_WITH_PATH = "/[^/]+";

    /**
     * Generates human-readable name for transaction
     * Format: "method path statusCode timestamp"
     *
     * @param genericDsl dsl the name is built from
     * @return sanitized transaction name
     */
    public static String generateTransactionName(GenericDsl genericDsl) {
        // generate transaction name
        StringBuilder nameBuilder = new StringBuilder();
        RequestDsl requestDsl = genericDsl.getRequestDsl();
        if (requestDsl != null && requestDsl.getUrl() != null) {
            nameBuilder.append(requestDsl.getMethod());
            nameBuilder.append(" ");
            // Get path without a trailing path-variable pattern
            if (!Strings.isNullOrEmpty(requestDsl.getPath())) {
                String path = requestDsl.getPath();
                // Drops a trailing "/[^/]+" pattern: "/users/[^/]+" becomes "/users", and "/[^/]+"
                // alone becomes "/".
                if (path.endsWith(ANY_PATH_VARIABLE_WITH_PATH)) {
                    path = path.substring(0, path.length() - ANY_PATH_VARIABLE_WITH_PATH.length());
                    if (path.length() == 0) {
                        path = "/";
                    }
                }
                nameBuilder.append(path);
            } else {
                nameBuilder.append("/");
            }
        }
        ResponseDsl responseDsl = genericDsl.getResponseDsl();
        if (responseDsl != null) {
            nameBuilder.append(" ");
            nameBuilder.append(responseDsl.getStatus());
            nameBuilder.append(" ");

            // Get formatted time
            nameBuilder.append(getFormattedTimestamp());
        }
        // Names over 250 characters are cut to 240. Sanitizing afterwards replaces characters one
        // for one and only trims, so the result stays at most 240.
        if (nameBuilder.length() > 250) {
            nameBuilder.setLength(240);
        }
        // sanitize the name to remove invalid characters
        return sanitizeString(nameBuilder.toString());
    }

    public static synchronized String getFormattedTimestamp() {
        return TIMESTAMP_FORMAT.format(Date.from(Instant.now()));
    }


    /**
     * Names each dto in place, generating one when null. Repeats get a counter suffix: "A", "A",
     * "A" become "A", "A (1)", "A (2)". The first occurrence keeps its name.
     */
    public static void generateDtoNames(List<TransactionDto> dtos) {
        Map<String, Integer> uniqueNames = new HashMap<>();
        for (TransactionDto dto : dtos) {
            String name = dto.getName();
            if (name == null) {
                name = generateTransactionName(JsonUtils.getMapper().convertValue(dto.getDsl(), GenericDsl.class));
            }

            if (uniqueNames.get(name) != null) {
                int oldIndex = uniqueNames.get(name);
                String oldName = name;
                name = name + " (" + oldIndex + ")";
                uniqueNames.put(oldName, ++oldIndex);
            } else {
                uniqueNames.put(name, 1);
            }
            dto.setName(name);
        }
    }

    /**
     * Converts string which represents the size with units into long. E.g. "1 GB" to bytes.
     *
     * @param filesize String that represents size with unit ends. E.g. "1 KB", "1 MB", "1 GB"
     * @return size in bytes or -1 if parse was not possible
     */
    public static long toBytes(String filesize) {
        // -1 is returned when no number followed by GB, MB or KB is found.
        long returnValue = -1;

        // remove all spaces from string
        filesize = filesize.replaceAll("\\s+","");

        // allowed units
        Pattern patt = Pattern.compile("([\\d.]+)([GMK]B)", Pattern.CASE_INSENSITIVE);
        Map<String, Integer> powerMap = new HashMap<>();
        // map with a power for each unit
        powerMap.put("GB",3);
        powerMap.put("MB", 2);
        powerMap.put("KB", 1);

        // get digits and size unit
        Matcher matcher = patt.matcher(filesize);

        // Only the first match is used. The unit is uppercased, so the map lookup always finds it.
        // Example: "1.5 mb" gives 1.5 × 1024² = 1572864. longValue() drops any fractional byte.
        if (matcher.find()){
            String number = matcher.group(1);
            // get a power for unit
            int pow = powerMap.get(matcher.group(2).toUpperCase());

            // convert string to BigDecimal
            BigDecimal bytes = new BigDecimal(number);

            // count bytes
            bytes = bytes.multiply(BigDecimal.valueOf(1024).pow(pow));
            returnValue = bytes.longValue();
        }
        return returnValue;
    }

    /**
     * Validates a json string
     *
     * @param jsonString string to be validated
     * @return A boolean for json validation
     */
    public static boolean isValidJson(String jsonString) {
        // Only IOException from parsing is turned into false.
        try {
            JsonUtils.getMapper().readTree(jsonString);
        }catch(IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Example: ("a", "b", "banana") gives "bananb". The string is returned unchanged if find is
     * absent.
     */
    public static String replaceLastOccurrence(final String find, final String replace, final String string) {
        int lastIndex = string.lastIndexOf(find);
        if(lastIndex==-1) {
            return string;
        }

        String beginString = string.substring(0, lastIndex);
        String endString = string.substring(lastIndex + find.length());

        return beginString + replace + endString;
    }

    public static String sanitizeString(String value) {
        // Keeps letters, digits, '-', '/', '_', '&', '(', ')', '?', '!', ':', '@', '#' and
        // whitespace. Every other character becomes '_', e.g. "a.b" becomes "a_b".
        return value == null ? null : value.trim().replaceAll("[^a-zA-Z0-9-\\/_&()?!:@#\\s]", "_");
    }
}
