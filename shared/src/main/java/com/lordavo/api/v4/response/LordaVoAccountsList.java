/*
 * Lombok data holder for a result list of nested Account id and name pairs, plus an int total.
 */
package com.lordavo.api.v4.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class LordaVoAccountsList {
    private List<Account> result;
    private int total;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Account {
        private Long id;
        private String name;
    }
}
