package jp.selvonia.samurai;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The token endpoint's answer: access_token, token_type, expires_in and refresh_token.
 */
public final class AccessToken {

    private final String accessToken;

    private final String tokenType;

    private final String expiresIn;

    private final String refreshToken;

    /**
     * @param json the token endpoint's body
     * @throws JSONException when the body is not JSON or a value is missing
     */
    public AccessToken(String json) throws JSONException {
        final JSONObject jsonObject = new JSONObject(json);
        accessToken = jsonObject.getString("access_token");
        tokenType = jsonObject.getString("token_type");
        expiresIn = jsonObject.getString("expires_in");
        refreshToken = jsonObject.getString("refresh_token");
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
