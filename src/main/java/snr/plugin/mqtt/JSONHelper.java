/*
 * Builds JSON objects one field at a time and reads typed values out of JSON, falling back to a
 * default. The put overloads add to one JSONObject, which getJSON returns as the same instance, so
 * later puts show in an object that was returned earlier. The static getValue overloads return the
 * stored value, or the caller's default when the lookup throws JSONException. parseJSONPath runs a
 * JsonPath expression over a JSON string and returns the first match as a string.
 */
package snr.plugin.mqtt;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.JsonPathException;
import com.jayway.jsonpath.Option;

import java.util.ArrayList;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper
{
  /**
   * ALWAYS_RETURN_LIST makes read return a list even for a path that names a single value, which
   * is what lets parseJSONPath treat the result as an ArrayList. SUPPRESS_EXCEPTIONS turns a path
   * that matches nothing into an empty list instead of an exception.
   */
  private static Configuration jsonPathConf = Configuration.defaultConfiguration().addOptions(Option.ALWAYS_RETURN_LIST).addOptions(Option.SUPPRESS_EXCEPTIONS);

  private JSONObject json = new JSONObject();

  public void put(String _key,String _value)
  {
    try
    {
      json.put(_key,_value);
    }
    catch(JSONException e)
    {
      // A rejected put leaves the object unchanged, and the caller gets no signal beyond the stack
      // trace.
      e.printStackTrace();
    }
  }

  public void put(String _key,int _value)
  {
    try
    {
      json.put(_key,_value);
    }
    catch(JSONException e)
    {
      e.printStackTrace();
    }
  }

  public void put(String _key,boolean _value)
  {
    try
    {
      json.put(_key,_value);
    }
    catch(JSONException e)
    {
      e.printStackTrace();
    }
  }

  public void put(String _key,MqttMessage _value)
  {
    try
    {
      json.put(_key,_value);
    }
    catch(JSONException e)
    {
      e.printStackTrace();
    }
  }

  public void put(String _key,JSONObject _value)
  {
    try
    {
      json.put(_key,_value);
    }
    catch(JSONException e)
    {
      e.printStackTrace();
    }
  }

  public void put(String _key,JSONArray _value)
  {
    try
    {
      json.put(_key,_value);
    }
    catch(JSONException e)
    {
      e.printStackTrace();
    }
  }

  public JSONObject getJSON()
  {
    return json;
  }

  public static String getValue(JSONObject _json,String _key,String _defaultValue)
  {
    String returnValue = _defaultValue;
    try
    {
      // Only JSONException is caught, so _json must not be null.
      returnValue = _json.getString(_key);
    }
    catch (JSONException e)
    {
      //do nothing, return default
    }
    return returnValue;
  }

  public static int getValue(JSONObject _json,String _key,int _defaultValue)
  {
    int returnValue = _defaultValue;
    try
    {
      // For example, with {"comboItemIndex":2} and default -1 this returns 2, and with the key
      // absent it returns -1.
      returnValue = _json.getInt(_key);
    }
    catch (JSONException e)
    {
      //do nothing, return default
    }
    return returnValue;
  }

  public static boolean getValue(JSONObject _json,String _key,boolean _defaultValue)
  {
    boolean returnValue = _defaultValue;
    try
    {
      returnValue = _json.getBoolean(_key);
    }
    catch (JSONException e)
    {
      //do nothing, return default
    }
    return returnValue;
  }

  public static JSONArray getValue(JSONObject _json,String _key,JSONArray _defaultValue)
  {
    // The empty array is always replaced, either by the stored array or by the default. A null
    // default therefore comes back as null.
    JSONArray returnValue = new JSONArray();
    try
    {
      returnValue = _json.getJSONArray(_key);
    }
    catch (JSONException e)
    {
      returnValue = _defaultValue;
    }
    return returnValue;
  }

  public static JSONObject getValue(JSONArray _json,int _index,JSONObject _defaultValue)
  {
    JSONObject returnValue = new JSONObject();
    try
    {
      // An index past the end, or an element that is not an object, throws JSONException and
      // yields the default.
      returnValue = _json.getJSONObject(_index);
    }
    catch (JSONException e)
    {
      returnValue = _defaultValue;
    }
    return returnValue;
  }

  public static JSONObject getValue(JSONObject _json,String _key,JSONObject _defaultValue)
  {
    JSONObject returnValue = new JSONObject();
    try
    {
      returnValue = _json.getJSONObject(_key);
    }
    catch (JSONException e)
    {
      returnValue = _defaultValue;
    }
    return returnValue;
  }

  public static String parseJSONPath(String _json, String _jsonPath) {
    // The configuration guarantees a list here. For "$.temp" over {"temp":21.5} the list is
    // [21.5], and the method returns "21.5". When several values match, only the first is used.
    ArrayList<Object> parseResult = JsonPath.using(jsonPathConf).parse(_json).read(_jsonPath);
    if (parseResult.isEmpty())
    {
      // Because missing paths are suppressed, an empty list is the only sign of no match, so the
      // method throws here and callers must catch JsonPathException.
      throw new JsonPathException("No results for path: " + _jsonPath);
    }
    else
    {
      return String.valueOf(parseResult.get(0));
    }
  }

}
