/*
 * Lombok data holder that ties a transaction id to a timestamp and to request and response text.
 */
package com.elberen.blazesv.entity.api.dto.smock;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TransactionEvent {
    private Long transactionId;
    private String timestamp;
    private String request;
    private String response;
}
