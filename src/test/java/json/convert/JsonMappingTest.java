/*
 * Tests the JSON mapping between objects and text. JsonWriter turns beans, object arrays and
 * primitive arrays into JSON, and JsonParser maps JSON wrappers onto beans, arrays, maps and
 * generic collection types. A public field supplies a generic TreeSet type so the parser's choice
 * of collection can be checked. A nested class with a static constant checks that such a constant
 * is left out when writing and reading. The last test checks that an RPC response whose body is
 * not JSON fails with the JSONException kept as its cause.
 */
package json.convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alipay.android.phone.mrpc.core.RpcException;
import com.alipay.android.phone.mrpc.core.model.JsonRpcResponse;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.alipay.JSONArrayWrapper;
import org.json.alipay.JSONObjectWrapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class JsonMappingTest {
    /**
     * Public so getField can find it; its generic type, TreeSet<String>, is what the parser is
     * asked to produce, and the field is never assigned.
     */
    public TreeSet<String> sorted;

    /**
     * KIND is static, so it is not part of an instance's state; the test expects it absent from
     * the written JSON.
     */
    public static class Versioned {
        public static final String KIND = "v1";
        public String name;
    }

    @Test
    public void beanIsWrittenWithItsNestedMaps() throws Exception {
        DataReportRequest request = new DataReportRequest();
        request.os = "android";
        request.deviceData = Collections.singletonMap("model", "x1");
        JSONObject json = new JSONObject(JsonWriter.toJson(request));
        assertEquals("android", json.getString("os"));
        assertEquals("x1", json.getJSONObject("deviceData").getString("model"));
        // bizData is not set on the request, and the written JSON has no such key.
        assertTrue(!json.has("bizData"));
        assertEquals("[1,\"a\"]", JsonWriter.toJson(new Object[]{1, "a"}));
        // Object arrays and primitive int arrays both come out as JSON arrays without spaces.
        assertEquals("[1,2]", JsonWriter.toJson(new int[]{1, 2}));
        // a constant is no field of the object: the bean is written and read back without it
        Versioned versioned = new Versioned();
        versioned.name = "n";
        String written = JsonWriter.toJson(versioned);
        assertEquals("{\"name\":\"n\"}", written);
        // Reading the written text back must not fail on the absent constant.
        Versioned read = JsonParser.deserialize(new JSONObjectWrapper(written), Versioned.class);
        assertEquals("n", read.name);
    }

    @Test
    public void jsonIsMappedOntoBeansArraysAndMaps() {
        DataReportResult result = JsonParser.deserialize(
                new JSONObjectWrapper("{\"success\":true,\"resultCode\":\"7\",\"resultData\":{\"k\":\"v\"}}"), DataReportResult.class);
        assertTrue(result.success);
        assertEquals("7", result.resultCode);
        assertEquals("v", result.resultData.get("k"));
        // parse takes raw text and a target class; a String[] target yields a typed array, not a
        // list.
        assertArrayEquals(new String[]{"a", "b"}, (String[]) JsonParser.parse("[\"a\",\"b\"]", String[].class));
    }

    @Test
    public void aSortedSetIsReadAsASortedSet() throws Exception {
        // Passing the field's generic type, not just its class, gives the parser both the element
        // type and the concrete TreeSet.
        Object read = JsonParser.deserialize(new JSONArrayWrapper("[\"b\",\"a\"]"), getClass().getField("sorted").getGenericType());
        assertEquals(new TreeSet<>(Arrays.asList("a", "b")), read);
        // The input order b, a comes back sorted, and the result is a TreeSet itself.
        assertTrue(read instanceof TreeSet);
    }

    @Test
    public void anUnreadableRpcAnswerFailsWithItsCause() {
        try {
            // The body bytes are plain text, so parsing fails, and the RpcException must carry the
            // JSONException as its cause.
            new JsonRpcResponse(String.class, "not json".getBytes()).parse();
            fail("the answer is not JSON");
        } catch (RpcException e) {
            assertTrue(e.getCause() instanceof JSONException);
        }
    }
}
