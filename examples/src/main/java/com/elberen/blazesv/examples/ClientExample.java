/*
 * Drives the REST client through a full round trip against a server given on the command line. It
 * reads the first workspace of the user, then creates a service and one transaction in it and
 * lists both back. It uploads a small temporary MAR file as a mock and reads the mock before and
 * after stopping it. Each step uses the id returned by the step before it, so the calls must run
 * in this order.
 */
package com.elberen.blazesv.examples;

import com.elberen.blazesv.api.client.BlazeSvClient;
import com.elberen.blazesv.api.client.config.BlazeSvClientConfig;
import com.elberen.blazesv.api.client.model.StatusResponse;
import com.elberen.blazesv.entity.api.dto.ServiceDto;
import com.elberen.blazesv.entity.api.dto.TransactionDto;
import com.elberen.blazesv.entity.api.dto.TransactionsListDto;
import com.elberen.blazesv.entity.api.dto.tracking.TrackingDto;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Creates a service and a transaction, lists them, deploys and stops a mock service and prints what came back.
 * Usage: ClientExample &lt;url&gt; &lt;apiKey&gt; &lt;secret&gt; (the stand-in server's URL works).
 */
public class ClientExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: ClientExample <url> <apiKey> <secret>");
            // Exits with code 2 before any client or network call is made.
            System.exit(2);
        }
        BlazeSvClient client = new BlazeSvClient(BlazeSvClientConfig.builder()
                .hostUrl(args[0]).apiKey(args[1]).secretKey(args[2]).verifySsl(true).retryCount(1).retryIntervalMilliseconds(500).build());
        // get(0) throws IndexOutOfBoundsException when the user has no workspaces; every later
        // call is scoped to this id.
        long workspaceId = client.getUserWorkspaces().get(0).getId();

        // The id is passed as null; the id of the returned DTO is the one used by every later call
        // on this service.
        ServiceDto service = client.createService(workspaceId, new ServiceDto(null, "example-service", "made by ClientExample")).getResult();
        System.out.println("Created service " + service);
        List<TransactionDto> transactions = client.createTransactions(workspaceId, service.getId(),
                new TransactionsListDto(List.of(new TransactionDto(null, null, "GET /ping", null))), null).getResult();
        System.out.println("Created transactions " + transactions);
        System.out.println("Services: " + client.getAllServices(workspaceId).getResult());
        System.out.println("Transactions: " + client.getAllTransactionsFromService(workspaceId, service.getId()).getResult());

        File mar = File.createTempFile("example", ".mar");
        Files.writeString(mar.toPath(), "example MAR");
        // The file's content is a short text, not a real archive.
        TrackingDto deployed = client.deployMarAsset(workspaceId, service.getId(), "example", "harbor-1", mar, "ship-1", "example-mock").getResult();
        System.out.println("Deployed: " + deployed);
        // The resource id of the deployment tracking is used as the mock id for the following get
        // and stop calls.
        long mockId = deployed.getResourceId();
        System.out.println("Mock: " + client.getServiceMock(workspaceId, mockId).getResult());
        // Keeps the whole StatusResponse rather than just its result so the HTTP status code can
        // be printed too.
        StatusResponse<TrackingDto> stopped = client.stopServiceMock(workspaceId, mockId, null);
        System.out.println("Stopped: status " + stopped.getStatusCode() + ", " + stopped.getResult());
        // Reads the mock again so its state after the stop can be compared with the earlier print.
        System.out.println("Mock: " + client.getServiceMock(workspaceId, mockId).getResult());
        // Runs only if every earlier call returned; an exception leaves main before this line, and
        // the file stays.
        Files.delete(mar.toPath());
    }
}
