/*
 * Wraps blocking HTTP calls made through the Spring RestTemplate bean named "restTemplate", which
 * every request method looks up from the application context on each call. Each POST or GET method
 * builds an HttpEntity (JSON, plain text, form, raw bytes or multipart), times the exchange, logs
 * request and response to the REST connection logger, and returns the ResponseEntity. A failure
 * inside a request method's try block, including a failed bean lookup or body conversion, goes to
 * handleException, which turns it into a ResponseEntity carrying an error status. Callers
 * therefore check the status code instead of catching exceptions. The static builders join
 * key=value pairs, optionally sorted by key, into query strings or plain parameter strings.
 */
package com.quateno.hakuro.web.http;

import com.quateno.hakuro.framework.core.bean.Log;
import com.quateno.hakuro.framework.utils.collections.CollectionUtils;
import com.quateno.hakuro.framework.utils.converter.BeanUtils;
import com.quateno.hakuro.framework.utils.converter.JsonUtils;
import com.quateno.hakuro.framework.utils.function.StringUtils;
import com.quateno.hakuro.framework.utils.log.LogUtils;
import com.quateno.hakuro.web.context.util.ApplicationContextUtils;

import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

/**
 * Holds no state; every member is static, and the RestTemplate instance is owned by the
 * application context.
 */
public class RestTemplateUtils {

    /**
     * Sends data as text/plain in UTF-8 while asking for JSON through the Accept header.
     */
    public static <T> ResponseEntity<T> postForText(String url, String data, Class<T> responseType) {
        ResponseEntity<T> responseEntity;
        try {
            HttpEntity<String> entity = generateTextEntity(data);
            // The clock starts after the entity is built, so the logged time covers only the
            // exchange and not body preparation.
            long start = System.currentTimeMillis();
            // Fetched from the context on every call rather than cached; if the bean is missing,
            // the lookup throws here and is reported like any other failed request.
            responseEntity = ((RestTemplate) ApplicationContextUtils.getBean("restTemplate")).
                    exchange(url, HttpMethod.POST, entity, responseType);
            long end = System.currentTimeMillis();
            LogUtils.info(Log.REST_CONNECTION_LOGGER, "http请求，url：", url, "；请求：", entity, "；响应：", responseEntity, "；耗时：", end - start);
        } catch (Exception e) {
            responseEntity = handleException(url, data, e);
        }
        return responseEntity;
    }

    /**
     * A String argument is sent unchanged and must already be JSON; any other object is serialized
     * by JsonUtils in generateJsonEntity.
     */
    public static <T> ResponseEntity<T> postForJson(String url, Object object, Class<T> responseType) {
        ResponseEntity<T> responseEntity;
        try {
            HttpEntity<String> entity = generateJsonEntity(object);
            long start = System.currentTimeMillis();
            responseEntity = ((RestTemplate) ApplicationContextUtils.getBean("restTemplate")).
                    exchange(url, HttpMethod.POST, entity, responseType);
            long end = System.currentTimeMillis();
            LogUtils.info(Log.REST_CONNECTION_LOGGER, "http请求，url：", url, "；请求：", entity, "；响应：", responseEntity, "；耗时：", end - start);
        } catch (Exception e) {
            responseEntity = handleException(url, object, e);
        }
        return responseEntity;
    }

    /**
     * postForJson，附加自定义请求头
     */
    public static <T> ResponseEntity<T> postForJson(String url, Object object, Class<T> responseType, Map<String, String> headers) {
        ResponseEntity<T> responseEntity;
        try {
            // Extra headers are appended with add, so a name that repeats Content-Type or Accept
            // gains a second value instead of replacing the default. A null map throws inside the
            // try and comes back as 503 SERVICE_UNAVAILABLE.
            HttpEntity<String> entity = generateJsonEntity(object, headers);
            responseEntity = ((RestTemplate) ApplicationContextUtils.getBean("restTemplate")).
                    exchange(url, HttpMethod.POST, entity, responseType);
            // Unlike the other senders, this one records no elapsed time.
            LogUtils.info(Log.REST_CONNECTION_LOGGER, "http请求，url：", url, "；请求：", entity, "；响应：", responseEntity);
        } catch (Exception e) {
            responseEntity = handleException(url, object, e);
        }
        return responseEntity;
    }

    /**
     * Same flow as the Class overload, but the ParameterizedTypeReference lets the converters
     * produce generic response types such as a List of beans.
     */
    public static <T> ResponseEntity<T> postForJson(String url, Object object, ParameterizedTypeReference<T> responseType) {
        ResponseEntity<T> responseEntity;
        try {
            HttpEntity<String> entity = generateJsonEntity(object);
            long start = System.currentTimeMillis();
            responseEntity = ((RestTemplate) ApplicationContextUtils.getBean("restTemplate")).
                    exchange(url, HttpMethod.POST, entity, responseType);
            long end = System.currentTimeMillis();
            LogUtils.info(Log.REST_CONNECTION_LOGGER, "http请求，url：", url, "；请求：", entity, "；响应：", responseEntity, "；耗时：", end - start);
        } catch (Exception e) {
            responseEntity = handleException(url, object, e);
        }
        return responseEntity;
    }

    /**
     * Flattens the bean into a Map through BeanUtils and posts it url-encoded; setAll stores one
     * value per key, so each property becomes a single form field.
     */
    public static <T> ResponseEntity<T> postForForm(String url, Object object, Class<T> responseType) {
        ResponseEntity<T> responseEntity;
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
            MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
            map.setAll(BeanUtils.convert(object, Map.class));
            HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<>(map, headers);
            long start = System.currentTimeMillis();
            responseEntity = ((RestTemplate) ApplicationContextUtils.getBean("restTemplate")).
                    exchange(url, HttpMethod.POST, entity, responseType);
            long end = System.currentTimeMillis();
            LogUtils.info(Log.REST_CONNECTION_LOGGER, "http请求，url：", url, "；请求：", entity, "；响应：", responseEntity, "；耗时：", end - start);
        } catch (Exception e) {
            responseEntity = handleException(url, object, e);
        }
        return responseEntity;
    }

    /**
     * Like postForForm, but the form fields come straight from the caller's map, one value per
     * key, with no bean conversion.
     */
    public static <T> ResponseEntity<T> postForMap(String url, Map mapParam, Class<T> responseType) {
        ResponseEntity<T> responseEntity;
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
            MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
            map.setAll(mapParam);
            HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<>(map, headers);
            long start = System.currentTimeMillis();
            responseEntity = ((RestTemplate) ApplicationContextUtils.getBean("restTemplate")).
                    exchange(url, HttpMethod.POST, entity, responseType);
            long end = System.currentTimeMillis();
            LogUtils.info(Log.REST_CONNECTION_LOGGER, "http请求，url：", url, "；请求：", entity, "；响应：", responseEntity, "；耗时：", end - start);
        } catch (Exception e) {
            responseEntity = handleException(url, mapParam, e);
        }
        return responseEntity;
    }

    /**
     * The bytes form the whole body, wrapped in a ByteArrayResource with no headers set here. The
     * error log receives the literal "[file]" instead of the content.
     */
    public static <T> ResponseEntity<T> postForFile(String url, byte[] file, Class<T> responseType) {
        ResponseEntity<T> responseEntity;
        try {
            ByteArrayResource bar = new ByteArrayResource(file);
            HttpEntity<ByteArrayResource> entity = new HttpEntity<>(bar);
            long start = System.currentTimeMillis();
            responseEntity = ((RestTemplate) ApplicationContextUtils.getBean("restTemplate")).
                    exchange(url, HttpMethod.POST, entity, responseType);
            long end = System.currentTimeMillis();
            LogUtils.info(Log.REST_CONNECTION_LOGGER, "http请求，url：", url, "；请求：", entity, "；响应：", responseEntity, "；耗时：", end - start);
        } catch (Exception e) {
            responseEntity = handleException(url, "[file]", e);
        }
        return responseEntity;
    }

    /**
     * Sets multipart/form-data and leaves encoding each part to the RestTemplate's converters; a
     * key in mapParam may carry several values.
     */
    public static <T> ResponseEntity<T> postForMultiPart(String url, MultiValueMap<String, Object> mapParam, Class<T> responseType) {
        ResponseEntity<T> responseEntity;
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);
            HttpEntity<MultiValueMap<String, Object>> entity = new HttpEntity<>(mapParam, headers);
            long start = System.currentTimeMillis();
            responseEntity = ((RestTemplate) ApplicationContextUtils.getBean("restTemplate")).
                    exchange(url, HttpMethod.POST, entity, responseType);
            long end = System.currentTimeMillis();
            LogUtils.info(Log.REST_CONNECTION_LOGGER, "http请求，url：", url, "；请求：", entity, "；响应：", responseEntity, "；耗时：", end - start);
        } catch (Exception e) {
            responseEntity = handleException(url, mapParam, e);
        }
        return responseEntity;
    }

    /**
     * Uses the caller's headers unchanged, so the caller must set the content type itself.
     */
    public static <T> ResponseEntity<T> postForMultiPart(String url, MultiValueMap<String, Object> mapParam, HttpHeaders headers, Class<T> responseType) {
        ResponseEntity<T> responseEntity;
        try {
            HttpEntity<MultiValueMap<String, Object>> entity = new HttpEntity<>(mapParam, headers);
            long start = System.currentTimeMillis();
            responseEntity = ((RestTemplate) ApplicationContextUtils.getBean("restTemplate")).
                    exchange(url, HttpMethod.POST, entity, responseType);
            long end = System.currentTimeMillis();
            LogUtils.info(Log.REST_CONNECTION_LOGGER, "http请求，url：", url, "；请求：", entity, "；响应：", responseEntity, "；耗时：", end - start);
        } catch (Exception e) {
            responseEntity = handleException(url, mapParam, e);
        }
        return responseEntity;
    }



    /**
     * Converts the bean to a LinkedHashMap and delegates, so the map's iteration order becomes the
     * query parameter order.
     */
    public static <T> ResponseEntity<T> getForEntity(String url, Object object, Class<T> responseType) {
        Map<String, String> params = BeanUtils.convert(object, LinkedHashMap.class);
        return getForEntity(url, params,responseType);
    }

    /**
     * Builds the query with createUrlWithParameters and then parses it with URI.create. Keys are
     * not encoded, so a key containing a space or another illegal URI character makes URI.create
     * throw, and the call returns 503.
     */
    public static <T> ResponseEntity<T> getForEntity(String url, Map<String, String> params, Class<T> responseType) {
        ResponseEntity<T> responseEntity;
        try {

            String generateUrl = createUrlWithParameters(url, params);
            long start = System.currentTimeMillis();
            // The values are already encoded, so the URL goes as a URI and is not encoded again.
            responseEntity = ((RestTemplate) ApplicationContextUtils.getBean("restTemplate"))
                    .getForEntity(URI.create(generateUrl), responseType);
            long end = System.currentTimeMillis();
            LogUtils.info(Log.REST_CONNECTION_LOGGER, "http请求，url：", url, "；请求：", params, "；响应：", responseEntity, "；耗时：", (end - start));
        } catch (Exception e) {
            responseEntity = handleException(url, params, e);
        }
        return responseEntity;
    }


    /**
     * A String argument passes through as the body; anything else goes through JsonUtils.
     * Content-Type is JSON in UTF-8 and Accept is JSON before the caller's headers are added.
     */
    private static HttpEntity<String> generateJsonEntity(Object object, Map<String, String> headerParams) {
        String jsonString;
        if (object instanceof String) {
            jsonString = (String) object;
        } else {
            jsonString = JsonUtils.toNonNullJsonString(object);
        }
        HttpHeaders headers = new HttpHeaders();
        MediaType type = MediaType.parseMediaType("application/json; charset=UTF-8");
        headers.setContentType(type);
        headers.add("Accept", MediaType.APPLICATION_JSON.toString());
        headerParams.forEach(headers::add);
        return new HttpEntity<>(jsonString, headers);
    }

    /**
     * get请求
     * @param url
     * @param responseType
     * @param <T>
     * @return
     */
    public static <T> ResponseEntity<T> getForEntity(String url,  Class<T> responseType) {
        ResponseEntity<T> responseEntity;
        try {
            long start = System.currentTimeMillis();
            // The String overload of RestTemplate.getForEntity treats url as a URI template and
            // encodes it, so braces in url are read as variables. With no variables supplied, such
            // a url makes the call fail, unlike the URI overload below.
            responseEntity = ((RestTemplate) ApplicationContextUtils.getBean("restTemplate"))
                    .getForEntity(url, responseType);
            long end = System.currentTimeMillis();
            LogUtils.info(Log.REST_CONNECTION_LOGGER, "http请求，url：", url, "；请求：", "null；响应：", responseEntity, "；耗时：", (end - start));
        } catch (Exception e) {
            responseEntity = handleException(url, null, e);
        }
        return responseEntity;
    }

    /**
     * Sends the URI as given, with no template expansion or further encoding.
     */
    public static <T> ResponseEntity<T> getForEntity(URI uri,  Class<T> responseType) {
        ResponseEntity<T> responseEntity;
        try {
            long start = System.currentTimeMillis();
            responseEntity = ((RestTemplate) ApplicationContextUtils.getBean("restTemplate"))
                    .getForEntity(uri, responseType);
            long end = System.currentTimeMillis();
            // Only the path is logged on success, so host and query are absent there, while
            // handleException receives the full URI string.
            LogUtils.info(Log.REST_CONNECTION_LOGGER, "http请求，url：", uri.getPath(), "；请求：", "null；响应：", responseEntity, "；耗时：", (end - start));
        } catch (Exception e) {
            responseEntity = handleException(uri.toString(), null, e);
        }
        return responseEntity;
    }


    /**
     * Same headers as the JSON entity except the Content-Type; data is used as the body unchanged.
     */
    private static HttpEntity<String> generateTextEntity(String data) {
        HttpHeaders headers = new HttpHeaders();
        MediaType type = MediaType.parseMediaType("text/plain; charset=UTF-8");
        headers.setContentType(type);
        headers.add("Accept", MediaType.APPLICATION_JSON.toString());
        return new HttpEntity<>(data, headers);
    }

    /**
     * Same construction as the header-taking overload, without extra headers.
     */
    private static HttpEntity<String> generateJsonEntity(Object object) {
        String jsonString;
        if (object instanceof String) {
            jsonString = (String) object;
        } else {
            jsonString = JsonUtils.toNonNullJsonString(object);
        }
        HttpHeaders headers = new HttpHeaders();
        MediaType type = MediaType.parseMediaType("application/json; charset=UTF-8");
        headers.setContentType(type);
        headers.add("Accept", MediaType.APPLICATION_JSON.toString());
        return new HttpEntity<>(jsonString, headers);
    }

    /**
     * Maps a failure to a ResponseEntity. An HTTP error status from the server keeps its status
     * and body text, a timeout becomes 408 REQUEST_TIMEOUT, and anything else becomes 503
     * SERVICE_UNAVAILABLE.
     */
    private static ResponseEntity handleException(String url, Object requestBody, Exception e) {
        ResponseEntity responseEntity;
        if (e instanceof HttpStatusCodeException) {
            responseEntity = new ResponseEntity(((HttpStatusCodeException) e).getResponseBodyAsString(), ((HttpStatusCodeException) e).getStatusCode());
        } else if (e.getCause() instanceof SocketTimeoutException) {
            responseEntity = new ResponseEntity(HttpStatus.REQUEST_TIMEOUT);
        } else {
            responseEntity = new ResponseEntity(HttpStatus.SERVICE_UNAVAILABLE);
        }
        // The request body is JSON-serialized for the log whatever its type, including form maps
        // and the "[file]" placeholder.
        LogUtils.error(Log.REST_CONNECTION_LOGGER, "http请求发生异常，url：", url, "；请求：", JsonUtils.toNonNullJsonString(requestBody), "；响应：",
                responseEntity.getBody(), "；异常：", e.getMessage());
        String exMsg = String.format("%s发生异常请求，响应码：%s", getHostUrl(url), responseEntity.getStatusCode());
        return responseEntity;
    }

    private static String getHostUrl(String link) {
        String hostUrl = link;
        URL url = null;
        try {
            url = new URL(link);
            hostUrl = String.format("%s://%s%s:%d",url.getProtocol(), url.getHost(), url.getPath(), url.getPort());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return hostUrl;
    }

    public static String createUrlWithParameters(String url, Map<String, String> parameters) {
        StringBuffer sb = new StringBuffer(url).append("?");
        parameters.forEach((k, v) -> {
            if (StringUtils.isNotBlank(k) && StringUtils.isNotEmpty(v)) {
                sb.append(k).append("=").append(URLEncoder.encode(v, StandardCharsets.UTF_8)).append("&");
            }
        });
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Converts with Map.class as the target rather than LinkedHashMap.class, so query order
     * depends on the map BeanUtils returns.
     */
    public static String createUrlWithParameters(String url, Object object) {
        Map<String, String> params = BeanUtils.convert(object, Map.class);
        return createUrlWithParameters(url, params);
    }

    /**
     * Sorts by key in String natural order, which is case-sensitive, so "Z" sorts before "a". The
     * filtering and the URL encoding of values match createUrlWithParameters. The final
     * deleteCharAt removes the trailing "&", or the "?" when nothing qualified. With url "" and no
     * valid pair the result is "".
     */
    public static String createUrlWithSortedParameters(String url, LinkedHashMap<String, String> parameters) {
        // 获取参数的 key-value 列表
        List<Map.Entry<String, String>> paramList = new ArrayList<Map.Entry<String, String>>(parameters.entrySet());
        // 排序
        CollectionUtils.sort(paramList, Comparator.comparing(o -> o.getKey()));

        // 构造 key=value 拼接而成的数据
        StringBuilder buf = new StringBuilder();
        for(Map.Entry<String, String> item: paramList){
            if (StringUtils.isNotBlank(item.getKey()) && StringUtils.isNotEmpty(item.getValue())) {
                buf.append(item.getKey()).append("=").append(URLEncoder.encode(item.getValue(), StandardCharsets.UTF_8)).append("&");
            }
        }
        // The "?" is added even when url is empty, so a call with url "" and at least one valid
        // pair returns a string starting with "?".
        StringBuilder resultBuffer = new StringBuilder().append(url).append("?").append(buf.toString());
        return resultBuffer.deleteCharAt(resultBuffer.length()-1).toString();
    }

    /**
     * Converts the bean into a LinkedHashMap and delegates, so its properties come out sorted by
     * name.
     */
    public static String createUrlWithSortedParameters(String url, Object object) {
        LinkedHashMap<String, String> params = BeanUtils.convert(object, LinkedHashMap.class);
        return createUrlWithSortedParameters(url, params);
    }

    /**
     * BeanUtils produces the LinkedHashMap that the overload below sorts and joins.
     */
    public static String createSortedParameters(Object object) {
        LinkedHashMap<String, String> params = BeanUtils.convert(object, LinkedHashMap.class);
        return createSortedParameters(params);
    }

    /**
     * Builds the same sorted key=value pairs as createUrlWithSortedParameters, with no url or "?"
     * and with values left unencoded. Example: {b:"2", a:"1 2"} gives "a=1 2&b=2"; a map with no
     * valid pair gives "".
     */
    public static String createSortedParameters(LinkedHashMap<String, String> parameters) {
        // 获取参数的 key-value 列表
        List<Map.Entry<String, String>> paramList = new ArrayList<Map.Entry<String, String>>(parameters.entrySet());
        // 排序
        CollectionUtils.sort(paramList, Comparator.comparing(o -> o.getKey()));

        // 构造 key=value 拼接而成的数据
        StringBuilder buf = new StringBuilder();
        for(Map.Entry<String, String> item: paramList){
            if (StringUtils.isNotBlank(item.getKey()) && StringUtils.isNotEmpty(item.getValue())) {
                buf.append(item.getKey()).append("=").append(item.getValue()).append("&");
            }
        }
        StringBuilder resultBuffer = new StringBuilder().append(buf.toString());
        // 无有效参数时没有结尾的 "&" 可去掉
        if (resultBuffer.length() > 0) {
            resultBuffer.deleteCharAt(resultBuffer.length()-1);
        }
        return resultBuffer.toString();
    }

    /**
     * Prints a sorted query for five sample pairs with an empty url. Sorting gives channelId,
     * identityRole, merchId, userID, versionNo, and "." and "_" survive encoding, so the output is
     * "?channelId=10000000012&identityRole=1&merchId=1000010&userID=111_000000000000000000&versionNo=1.03".
     */
    public static void main(String[] args) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("versionNo","1.03");
        params.put("channelId","10000000012");
        params.put("merchId","1000010");
        params.put("identityRole","1");
        params.put("userID","111_000000000000000000");
        String result = RestTemplateUtils.createUrlWithSortedParameters("", params);
        System.out.println(result);
    }

}
