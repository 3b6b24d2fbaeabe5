package com.elberen.blazesv.dsl.converter.exception;

import com.elberen.blazesv.entity.api.dto.dsl.DslContentValidationDto;

import lombok.Getter;

/**
 * Exception specific for DSL content validation errors.
 * Supposedly contains result of the content validation in a DTO
 */
public class DslContentException extends RuntimeException {

	/**
	 * Null when built by the first two constructors. Being transient, it is also null after the
	 * exception is serialized and read back.
	 */
	@Getter
	private transient DslContentValidationDto dslContentValidationDto;

	public DslContentException() {
		super();
	}

	public DslContentException(String message) {
		super(message);
	}

	public DslContentException(DslContentValidationDto dslContentValidationDto, String message) {
		super(message);
		this.dslContentValidationDto = dslContentValidationDto;
	}
}
