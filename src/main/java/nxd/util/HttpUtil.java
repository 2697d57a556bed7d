package nxd.util;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.slf4j.LoggerFactory;

/**
 * Plain HTTP requests.
 */
public class HttpUtil {

    // Returns the response body, or null when the request fails or the status is not 200.
    public static String get(String url, int timeoutSec) {
        try {
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(timeoutSec)).build();
            HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(timeoutSec)).build();
            HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
            return resp.statusCode() == 200 ? resp.body() : null;
        } catch (Exception e) {
            LoggerFactory.getLogger(HttpUtil.class).error("HttpUtil.get, {}", e.toString());
            return null;
        }
    }
}
