/*
 * Calls the v4 shared-folder endpoints to list a workspace's folders, create a folder, upload a
 * file into a folder and list a folder's files. Unlike the v1 services, the replies are decoded
 * straight into result types with no Response wrapper. Folder ids are strings that fill a plain
 * {0} slot, so they are inserted as given, without encoding.
 */
package com.elberen.blazesv.api.client.service;

import com.lordavo.api.v4.request.folders.CreateSharedFolder;
import com.lordavo.api.v4.response.folders.CreateSharedFolderResult;
import com.lordavo.api.v4.response.folders.ListSharedFolderFilesResult;
import com.lordavo.api.v4.response.folders.ListSharedFoldersResult;
import com.lordavo.api.v4.response.folders.SharedFolderWithFiles;
import com.elberen.blazesv.api.client.RestApiClient;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.text.MessageFormat;
import java.util.Map;

public class SharedFoldersRestService {

    public static final String SHARED_FOLDERS = "/api/v4/folders";
    /**
     * The workspace id goes through {0,number,#}, so 1234567 is written as 1234567, not 1,234,567.
     */
    public static final String LIST_SHARED_FOLDERS = SHARED_FOLDERS + "?workspaceId={0,number,#}&limit=0";
    public static final String FILES_IN_SHARED_FOLDERS = SHARED_FOLDERS + "/{0}/files";

    private final RestApiClient client;

    public SharedFoldersRestService(RestApiClient client) {
        this.client = client;
    }

    public ListSharedFoldersResult listSharedFolders(Long workspaceId,
                                                     Map<String, String> headers) {
        return client.get(
                MessageFormat.format(LIST_SHARED_FOLDERS, workspaceId),
                new TypeReference<ListSharedFoldersResult>() {
                }, headers
        );
    }

    /**
     * POSTs the create request to the bare folders path, which needs no formatting.
     */
    public CreateSharedFolderResult createSharedFolder(CreateSharedFolder request,
                                                       Map<String, String> headers) {
        return client.post(
                SHARED_FOLDERS,
                new TypeReference<CreateSharedFolderResult>() {
                }, request, headers
        );
    }

    /**
     * Uploads the file with a POST to the folder's files path; the diamond TypeReference resolves
     * to SharedFolderWithFiles from the return type.
     */
    public SharedFolderWithFiles uploadFileToSharedFolder(String folderId,
                                                          String fileId,
                                                          File fileToUpload,
                                                          Map<String, String> headers) {
        String url = MessageFormat.format(FILES_IN_SHARED_FOLDERS, folderId);
        return client.postFile(url, new TypeReference<>() {
        }, fileToUpload, headers);
    }

    /**
     * Uses the same path as the upload, read with GET.
     */
    public ListSharedFolderFilesResult getFilesFromFolder(String folderId,
                                                          Map<String, String> headers) {
        String url = MessageFormat.format(FILES_IN_SHARED_FOLDERS, folderId);
        return client.get(
                url,
                new TypeReference<ListSharedFolderFilesResult>() {
                }, headers
        );
    }
}
