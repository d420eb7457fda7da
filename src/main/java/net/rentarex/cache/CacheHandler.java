/*
 * Decides, from a request URL and headers, whether its paired store serves that request.
 */
package net.rentarex.cache;

import java.util.Map;

public interface CacheHandler {

    public boolean handleCache(String url, Map<String, String> headers);


}
