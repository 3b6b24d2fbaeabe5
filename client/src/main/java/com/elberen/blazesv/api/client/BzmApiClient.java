/*
 * Wraps three REST services that share one rest client: shared-folder storage, general API calls
 * and admin API calls. getOrElseCreateAssetFolder looks a folder up by exact name in a workspace
 * and creates it if none matches. replaceAsset uploads a file into a folder, then lists that
 * folder's files to find the upload and return a BzmUploadedAsset holding its download link.
 * Container deletion and the two account listings are direct delegations.
 */
package com.elberen.blazesv.api.client;

import com.lordavo.api.v4.request.folders.CreateSharedFolder;
import com.lordavo.api.v4.response.LordaVoAccountsList;
import com.lordavo.api.v4.response.folders.CreateSharedFolderResult;
import com.lordavo.api.v4.response.folders.ListSharedFolderFilesResult;
import com.lordavo.api.v4.response.folders.ListSharedFoldersResult;
import com.lordavo.api.v4.response.folders.SharedFile;
import com.lordavo.api.v4.response.folders.SharedFolder;
import com.elberen.blazect.logging.SimpleBlazeLogger;
import com.elberen.blazect.logging.SimpleBlazeLoggerFactory;
import com.elberen.blazesv.api.client.config.BlazeSvClientConfig;
import com.elberen.blazesv.api.client.service.BzmAdminApiRestService;
import com.elberen.blazesv.api.client.service.BzmApiRestService;
import com.elberen.blazesv.api.client.service.SharedFoldersRestService;
import com.elberen.blazesv.entity.api.dto.lordavo.folders.BzmUploadedAsset;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class BzmApiClient {

    private static final SimpleBlazeLogger LOGGER = SimpleBlazeLoggerFactory.getLogger(BzmApiClient.class);
    private final SharedFoldersRestService sharedFoldersRestService;
    private final BzmApiRestService bzmApiRestService;
    private final BzmAdminApiRestService bzmAdminApiRestService;

    public BzmApiClient(BlazeSvClientConfig config) {
        RestApiClient client = new BzmRestApiClient(config);
        sharedFoldersRestService = new SharedFoldersRestService(client);
        bzmApiRestService = new BzmApiRestService(client);
        bzmAdminApiRestService = new BzmAdminApiRestService(client);
    }

    /**
     * The caller supplies the services instead of having them built here. The rest client
     * constructed here is discarded, so its only effect is to run the config checks of its
     * constructor, which throw on an invalid config.
     */
    public BzmApiClient(BlazeSvClientConfig config,
                        SharedFoldersRestService sharedFoldersRestService,
                        BzmApiRestService bzmApiService,
                        BzmAdminApiRestService bzmAdminApiRestService) {
        // validates the config
        new BzmRestApiClient(config);
        this.sharedFoldersRestService = sharedFoldersRestService;
        this.bzmApiRestService = bzmApiService;
        this.bzmAdminApiRestService = bzmAdminApiRestService;
    }

    /**
     * Lookup and creation are separate calls with nothing between them, so concurrent callers can
     * both find no folder and both issue a create.
     */
    public SharedFolder getOrElseCreateAssetFolder(Long workspaceId, String assetFolderName) {
        LOGGER.info("Getting existing shared folder and creating one if it is not present.");
        Optional<SharedFolder> assetFolder = getAssetFolder(workspaceId, assetFolderName);
        if (assetFolder.isPresent()) {
            LOGGER.info("Shared folder already present");
            return assetFolder.get();
        }
        //create one if it is not present
        LOGGER.info("Shared folder named {} does not yet exist in workspace {} - creating it ...", assetFolderName, workspaceId);
        return createFolder(workspaceId, assetFolderName);
    }

    private SharedFolder createFolder(Long workspaceId, String assetFolderName) {
        //create folder for workspace
        CreateSharedFolderResult createSharedFolderResult = sharedFoldersRestService.createSharedFolder(new CreateSharedFolder(workspaceId, assetFolderName, true, true), null);
        return createSharedFolderResult.getSharedFolder();
    }

    private Optional<SharedFolder> getAssetFolder(Long workspaceId, String assetFolderName) {
        LOGGER.info("Looking up ID for shared folder named {} in workspace {} ...", assetFolderName, workspaceId);
        final ListSharedFoldersResult listSharedFoldersResult = sharedFoldersRestService.listSharedFolders(workspaceId, null);

        // A null result, a null folder list and an empty list are all treated as no folder, which
        // makes the caller create one.
        if (listSharedFoldersResult == null || listSharedFoldersResult.getFolders() == null || listSharedFoldersResult.getFolders().isEmpty()) {
            return Optional.empty();
        }

        // Names are compared exactly and case-sensitively. If several folders share the name, the
        // first one listed wins.
        return listSharedFoldersResult
                .getFolders()
                .stream()
                .filter(folder -> folder.getName().equals(assetFolderName))
                .findFirst();
    }

    /**
     * The same fileId is passed to the upload and is then matched against file names in the folder
     * listing to find the uploaded file.
     */
    public BzmUploadedAsset replaceAsset(File fileToUpload, String folderId, String fileId) throws IOException {
        try {
            LOGGER.info("Uploading asset '{}' to Lordavo Shared Folder location {} ...", fileId, folderId);
            //upload file to the shared folder
            sharedFoldersRestService.uploadFileToSharedFolder(folderId, fileId, fileToUpload, null);
            LOGGER.info("Successfully uploaded asset '{}' to Lordavo Shared Folder location {}", fileId, folderId);

            //find file by result
            final ListSharedFolderFilesResult uploadFileResult = sharedFoldersRestService.getFilesFromFolder(folderId, null);
            final Optional<SharedFile> uploadedFile = findFileInFolder(uploadFileResult, fileId);

            // A file missing from the listing is turned into an exception here, so it goes through
            // the same catch as an upload failure.
            final String downloadLink =
                    uploadedFile
                            .map(SharedFile::getLink)
                            .orElseThrow(() -> new Exception("Exception in finding file " + fileId + " in shared folder " + folderId));
            return new BzmUploadedAsset(folderId, fileId, downloadLink);
        } catch (Exception e) {
            throw new IOException("Exception in uploading file " + fileId + " to shared folder " + folderId);
        }
    }

    Optional<SharedFile> findFileInFolder(ListSharedFolderFilesResult sharedFolderFilesResult, String fileId) {
        // The listing result and its folder are dereferenced without null checks. Only an empty
        // file list short-circuits to an empty result, and otherwise the first file whose name
        // equals fileId exactly is returned.
        if (!sharedFolderFilesResult.getFolderWithFiles().getFiles().isEmpty()) {
            return sharedFolderFilesResult
                    .getFolderWithFiles()
                    .getFiles()
                    .stream()
                    .filter(file -> file.getName().equals(fileId))
                    .findFirst();
        } else {
            return Optional.empty();
        }
    }

    public void deleteContainer(String harborId, String containerName) {
        // A null or empty id makes this a silent no-op. Otherwise harborId is trimmed, and every
        // slash is removed from the container name before trimming, so " /repo/app " is sent as
        // "repoapp".
        if (StringUtils.isEmpty(harborId) || StringUtils.isEmpty(containerName)) {
            return;
        }
        bzmApiRestService.deleteContainer(harborId.trim(), StringUtils.remove(containerName, "/").trim());
    }

    public LordaVoAccountsList getPlaAccounts() {
        return bzmAdminApiRestService.getPlaAccounts();
    }

    public LordaVoAccountsList getTelemetryEnabledAccounts() {
        return bzmAdminApiRestService.getTelemetryEnabledAccounts();
    }
}
