package com.elberen.blazesv.dsl.converter;

import com.elberen.blazesv.entity.api.dto.enums.DslType;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * The base class for DSL converters, serving as an adapter between supported
 * DSLs (e.g. CodeSV) and the generic DSL
 *
 * @param <T> the generic DSL object type
 * @param <U> the native DSL object type
 * 
 */
public abstract class Converter<T, U> {
	/**
	 * Shared by subclasses: unknown JSON properties are ignored and enum names match regardless of
	 * case.
	 */
	protected static final ObjectMapper MAPPER;

	static {
		MAPPER = new ObjectMapper()
				.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
						false)
				.enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS);
	}

	/**
	 * Both directions are supplied by the subclass; the convert methods only delegate.
	 */
	private final Function<T, U> fromGeneric;
	private final Function<U, T> fromNative;

	public Converter(final Function<T, U> fromGeneric,
			final Function<U, T> fromNative) {
		this.fromGeneric = fromGeneric;
		this.fromNative = fromNative;
	}

	/**
	 * Names are stored lowercase because lookups lowercase the input first, so "Content-Length"
	 * counts as filtered.
	 */
	static private final List<String> filteredResponseHeaders = Collections
			.unmodifiableList(Arrays.asList("content-length", "host",
                    "connection", "content-encoding", "accept-encoding"));

	/**
	 * Converts from generic to native DSL (f: T -> U).
	 * 
	 * @param genericDsl the generic DSL
	 * @return the converted native DSL
	 */
	public final U convertFromGeneric(final T genericDsl) {
		return fromGeneric.apply(genericDsl);
	}

	/**
	 * Converts from native to generic DSL (f: U -> T).
	 * 
	 * @param nativeDsl the native DSL
     * @return the converted generic DSL
	 */
	public final T convertFromNative(final U nativeDsl) {
		return fromNative.apply(nativeDsl);
	}

	/**
	 * Determines if the converter accepts the string DSL input (if it is native
	 * DSL or not supported)
	 * 
	 * @param dsl
	 *            the input to be checked
	 * @return true if the input string is a supported native DSL, false
	 *         otherwise
	 */
	public abstract boolean accepts(final String dsl);

    public abstract DslType getType();

    /**
     * @return weight of the parser
     */
    public abstract int getWeight();

	protected static boolean isFilteredHeader(String headerName) {
		// A null or empty header name counts as filtered.
		if (headerName == null || headerName.isEmpty()) {
			return true;
		}
		return filteredResponseHeaders.contains(headerName.toLowerCase());
	}

}
