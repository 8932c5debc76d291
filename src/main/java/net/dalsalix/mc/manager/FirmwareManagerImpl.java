/*
 * Fetches a firmware package in two GET requests and merges the answers. The first asks for the
 * firmware matching a manufacturer, a type and an optional minimum version, and gets back an id
 * and its info. The second, sent on the UI thread only after the first answer is decoded,
 * downloads the content for that id. Both requests go straight to the executor under baseUri plus
 * "/api/v1" and carry no Authorization header. A non-2xx answer at either step makes readJson
 * throw, which fails the returned promise.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.manager.FirmwareManager;
import com.zallevo.mobile.model.FirmwarePackage;

import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.HttpResponse;

/**
 * Asks the backend which firmware fits, then downloads that firmware's content.
 */
public class FirmwareManagerImpl implements FirmwareManager {

    private final AsyncHttpRequestExecutor httpExecutor;
    private final String baseUri;

    public FirmwareManagerImpl(AsyncHttpRequestExecutor httpExecutor, String baseUri) {
        this.httpExecutor = httpExecutor;
        this.baseUri = baseUri;
    }

    /**
     * The path is appended after "/api/v1", so pathAndQuery must start with '/' and already hold
     * its encoded query. Unlike KeyManagerImpl.requestAsync, no user token is attached.
     */
    private Promise<HttpResponse> getAsync(String pathAndQuery, CancellationToken cancellationToken) {
        return httpExecutor.executeAsync(new HttpRequest.Builder().setUri(baseUri + "/api/v1" + pathAndQuery).build(), cancellationToken);
    }

    @Override
    public Promise<FirmwarePackage> downloadFirmwareContentAsync(String manufacturerId, String type, String requiredMinVersion, CancellationToken cancellationToken) {
        // Each value is form-encoded so an '&' or '=' inside it can't split the query, and
        // minVersion is left out when null. Example: manufacturerId "a b", type "x" and no version
        // give "/firmware?manufacturerId=a+b&type=x".
        String query = "/firmware?manufacturerId=" + KeyManagerImpl.encode(manufacturerId) + "&type=" + KeyManagerImpl.encode(type)
                + (requiredMinVersion == null ? "" : "&minVersion=" + KeyManagerImpl.encode(requiredMinVersion));
        return getAsync(query, cancellationToken)
                .continueAsyncOnUi(infoResponse -> {
                    // readJson throws TkException for a non-2xx answer, so the content request is
                    // then never sent.
                    FirmwareQueryResult found = UserManagerImpl.readJson(infoResponse, FirmwareQueryResult.class);
                    // The id from the query answer names the content to download, and the same
                    // cancellation token is passed on.
                    return getAsync("/firmware/" + KeyManagerImpl.encode(found.id) + "/content", cancellationToken)
                            .continueOnUi(contentResponse -> {
                                ContentDto dto = UserManagerImpl.readJson(contentResponse, ContentDto.class);
                                FirmwarePackage firmwarePackage = new FirmwarePackage();
                                // FirmwareContent is an inner class, so it is created through the
                                // package instance that will hold it.
                                FirmwarePackage.FirmwareContent content = firmwarePackage.new FirmwareContent();
                                // The content answer carries no id, so the id from the query
                                // answer is copied in.
                                content.setFirmwareInfoId(found.id);
                                content.setChunkSize(dto.chunkSize);
                                content.setFileDescriptor(dto.fileDescriptor);
                                content.setFirmwareData(dto.firmwareData);
                                firmwarePackage.setInfo(found.info);
                                firmwarePackage.setContent(content);
                                return firmwarePackage;
                            });
                });
    }

    /**
     * The query's answer: {"id", "info": {FirmwareInfo}}.
     */
    private static class FirmwareQueryResult {
        String id;
        FirmwarePackage.FirmwareInfo info;
    }

    /**
     * The download's answer: {"chunkSize", "fileDescriptor", "firmwareData"}, bytes in Base64.
     */
    private static class ContentDto {
        /**
         * Gson leaves this at 0 when the answer omits it.
         */
        int chunkSize;
        byte[] fileDescriptor;
        byte[] firmwareData;
    }
}
