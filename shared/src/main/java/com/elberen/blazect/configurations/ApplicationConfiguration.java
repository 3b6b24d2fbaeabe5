package com.elberen.blazect.configurations;

import java.util.List;

public interface ApplicationConfiguration {

    String getDefaultCraneApiKeySecret();

    List<Long> getAccountIdWhiteList();

    String getAppHost();

    /** Ant-style patterns of the API URLs. */
    String[] getApiUrls();
}
