/*
 * Lists the kinds of user; API is its only constant.
 */
package com.elberen.blazect.enums;

public enum UserType {
    API
}
