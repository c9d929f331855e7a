/*
 * Stand-in for the Kate VK API client, which is not served here. It reaches no network: no wall
 * upload server is offered, so posts go out as text.
 */
package com.perm.kate.api;

import org.json.JSONException;

import java.io.IOException;

public class Api {

    /**
     * The token and the app id are ignored.
     */
    public Api(String accessToken, String appId) {
    }

    /**
     * @return the upload server's url, null when none is offered
     */
    public String photosGetWallUploadServer(Long userId, Long groupId) throws IOException, JSONException, KException {
        return null;
    }
}
