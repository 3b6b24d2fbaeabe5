/*
 * Wraps a list of transactions as one body, the form ClientExample's createTransactions call
 * sends.
 */
package com.elberen.blazesv.entity.api.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TransactionsListDto {
    private List<TransactionDto> transactions;
}
