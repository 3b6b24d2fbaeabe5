/*
 * Holds the error message texts used by the DSL validators, importers and converters, the
 * inspector and the zip service, grouped under comment headings. Callers refer to them by name;
 * for example, XmlConverterToTree.traverse passes INVALID_XML to an IllegalArgumentException.
 * Three entries contain a %s placeholder and must go through String.format with one argument
 * before they are shown. The rest are used as they stand.
 */
package com.elberen.blazesv.dsl.converter.exception;

/**
 * Holds only String constants; it has no methods or state.
 */
public class ExceptionMessages {
	//Dsl validator, importer and converter

	public static final String CODESV_DSL_INVALID = "CodeSV dsl is not valid json.";
	/**
	 * Failures while reading a CodeSV definition: an empty document, an empty request or response,
	 * and a host name or path that does not parse.
	 */
	public static final String CODESV_DSL_EMPTY = "CodeSV dsl is empty.";
	public static final String CODESV_REQUEST_EMPTY = "CodeSV request is empty.";
	public static final String CODESV_RESPONSE_EMPTY = "CodeSV response is empty.";
	public static final String CODESV_PATH_INVALID = "Host name or path is not valid.";

	/**
	 * Generic DSL failures: a null type, no valid or unknown format, and a null or non-JSON string
	 * or list.
	 */
	public static final String GENERIC_DSL_INVALID = "Invalid generic dsl.";
	public static final String GENERIC_DSL_NULL = "Dsl type cannot be null.";
	public static final String GENERIC_DSL_EMPTY = "No valid dsl found.";
	public static final String GENERIC_DSL_UNKNOWN = "Unknown dsl format.";
	public static final String GENERIC_DSL_NULL_JSON = "Generic dsl json cant be null.";
	public static final String GENERIC_DSL_INVALID_JSON = "Generic dsl string is not a valid json.";
	public static final String GENERIC_DSL_INVALID_LIST = "Generic dsl list cant be null.";

	/**
	 * HAR input failures: the DSL cannot be parsed or is empty, the request or response is empty,
	 * the HTTP method is missing, or the URL is invalid.
	 */
	public static final String HAR_DSL_INVALID = "Cannot parse provided har dsl.";
	public static final String HAR_DSL_IS_EMPTY = "Har dsl is empty.";
	public static final String HAR_REQUEST_IS_EMPTY = "Har request is empty.";
	public static final String HAR_RESPONSE_IS_EMPTY = "Har response is empty.";
	public static final String HAR_DSL_NO_HTTP_METHOD = "No http method found inside har request.";
	public static final String HAR_DSL_INVALID_URL = "Har request has invalid url.";

	/**
	 * Request/response pair failures: an empty pair, request or response, no HTTP request found,
	 * or an invalid URL.
	 */
	public static final String RR_PAIR_EMPTY = "Rr pair is empty.";
	public static final String RR_PAIR_REQUEST_EMPTY = "Rr pair request is empty.";
	public static final String RR_PAIR_RESPONSE_EMPTY = "Rr pair response is empty.";
	public static final String RR_PAIR_REQUEST_MISSING = "No http request found inside rr pair.";
	public static final String RR_PAIR_INVALID_URL = "Rr pair has invalid url.";

	/**
	 * The Swagger 2 texts below are the same as the Swagger 3 texts, so a caller that reads only
	 * the message cannot tell which specification version failed.
	 */
	public static final String SWAGGER2_DSL_EMPTY = "Swagger specification is empty.";
	public static final String SWAGGER2_PATHS_MISSING = "Swagger specification has no paths.";
	public static final String SWAGGER2_INVALID_URL = "Swagger path has invalid url.";

	public static final String SWAGGER3_DSL_EMPTY = "Swagger specification is empty.";
	public static final String SWAGGER3_PATHS_MISSING = "Swagger specification has no paths.";
	public static final String SWAGGER3_INVALID_URL = "Swagger path has invalid url.";

	/**
	 * Taurus recording failures follow the same pattern as the HAR messages: empty, unparsable, no
	 * HTTP method, or an invalid URL.
	 */
	public static final String TAURUS_DSL_EMPTY = "Taurus recording is empty.";
	public static final String TAURUS_DSL_INVALID = "Cannot parse taurus dsl.";
	public static final String TAURUS_DSL_NO_HTTP_METHOD = "No http method found inside taurus recording.";
	public static final String TAURUS_DSL_INVALID_URL = "Taurus recording has invalid url.";

	public static final String WIREMOCK_DSL_INVALID = "Wiremock dsl is not valid.";

	public static final String WSDL_DSL_INVALID = "Failed to process wsdl file.";

	/**
	 * A URL that carries query parameters is rejected; the text points users to query parameter
	 * matchers instead.
	 */
	public static final String QUERY_PARAMETERS_IN_URL = "Query parameters are not supported in URL. Query parameter matchers should be used.";
	public static final String URL_INVALID = "Url is in wrong format.";

	public static final String DSL_FILE_READ_ERROR = "Failed to read dsl file.";

	//inspector

	public static final String INSPECTION_DATA_EMPTY = "Inspection data is empty.";
	/**
	 * Inspection data failures, following the same pattern as the Taurus and HAR groups.
	 */
	public static final String INSPECTION_DATA_NO_HTTP_METHOD = "No http method found inside inspection data.";
	public static final String INSPECTION_DATA_INVALID_URL = "Inspection data has invalid url.";
	public static final String INSPECTION_DATA_DSL_INVALID = "Cannot parse inspection data.";

	//zip service

	public static final String ZIP_FILE_PROCESSING_ERROR = "Failed to process zip file.";
	/**
	 * Request/response file problems found while unpacking an uploaded zip: missing, multiple,
	 * null, or invalid request files and paths, and missing or invalid response files.
	 */
	public static final String RR_PAIR_REQUEST_NOT_FOUND = "RR Pair request cannot be found.";
	public static final String UPLOADED_FILES_INVALID = "Uploaded files are invalid.";
	public static final String RR_PAIR_REQUEST_FILE_MISSING = "No request files found.";
	public static final String RR_PAIR_MULTIPLE_REQUESTS = "Multiple request files found. Only one is allowed.";
	public static final String RR_PAIR_REQUEST_FILE_NULL = "Request file is null.";
	/**
	 * The bracketed suffix separates this multipart path message from
	 * UNZIPPED_REQUEST_PATH_NOT_EXISTS, which otherwise reads much the same.
	 */
	public static final String RR_PAIR_REQUEST_FILE_PATH_INVALID = "Request file path is invalid [create from multipart].";
	public static final String RR_PAIR_REQUEST_FILE_INVALID = "Request is invalid.";
	public static final String RR_PAIR_REQUEST_FILE_NAME_INVALID = "Request file name is invalid.";
	public static final String RR_PAIR_REQUEST_FILE_PATH_EMPTY = "Request file path is invalid or null.";
	public static final String RR_PAIR_RESPONSE_FILE_MISSING = "No response files found.";
	public static final String RR_PAIR_RESPONSE_FILE_INVALID = "Response is invalid.";

	public static final String UNZIP_DIRECTORY_PATH_EMPTY = "Directory path is empty.";
	/**
	 * %s takes the directory path. Use String.format first; otherwise the placeholder is shown as
	 * literal text.
	 */
	public static final String UNZIP_DIRECTORY_PATH_NOT_EXISTS = "Directory %s does not exist.";
	public static final String UNZIPPED_REQUEST_PATH_NOT_EXISTS = "Request file path is invalid [create from unzipped rr-pair].";
	public static final String UNZIP_SWAGGER_SOURCES_ERROR = "Failed to unzip provided zipped swagger.";
	public static final String UNZIP_SWAGGER_SOURCES_TEMP_FOLDER_ERROR = "Failed to unzip provided zipped swagger to temporary folder.";
	/**
	 * %s takes the path of the unzipped folder that was searched.
	 */
	public static final String UNZIPPED_SWAGGER3_SOURCES_MISSING = "Could not find swagger 3 files in unzipped folder %s.";

	/**
	 * The root file of a zipped Swagger bundle must be named index.yaml or index.json.
	 */
	public static final String SWAGGER_INDEX_FILE_MISSING = "Could not find index swagger file, root file in zip bundle should have name index.yaml or index.json.";
	public static final String COUDNT_DOWNLOAD_FILE_USING_URL = "Could not download file from Url";

	//dsl validator

	public static final String REGEX_PARSE_ERROR = "Failed to parse provided regex.";
	public static final String URL_EMPTY_ERROR = "Failed to parse url (null or empty).";
	/**
	 * %s takes the actual body size; the 5MB figure is fixed text and is not derived from any
	 * value.
	 */
	public static final String BODY_LENGTH_ERROR = "Body size cannot be bigger than 5MB (was %s).";

	/**
	 * Used by XmlConverterToTree.traverse when parsing or stripping whitespace fails.
	 */
	public static final String INVALID_XML = "Invalid sample XML, failed to parse.";
	/**
	 * The JSON counterpart of INVALID_XML for sample bodies.
	 */
	public static final String INVALID_JSON = "Invalid sample JSON, failed to parse.";
}
