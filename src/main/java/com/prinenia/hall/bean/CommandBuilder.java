/*
 * Fluent builder for a command made of a code string plus a JSON payload, which chained set calls
 * fill in. build returns only the payload's text, so the code travels separately through getCode.
 */
package com.prinenia.hall.bean;

import app.core.StringFogHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandBuilder implements Serializable {
  private String code = "";
  private JSONObject jsonObject = new JSONObject();

  public String build() {
    return jsonObject.toString();
  }

  public String getCode() {
    return code;
  }

  /**
   * A JSONException from put is printed and swallowed. The chain goes on, and the payload keeps
   * whatever it held before for that name.
   */
  public CommandBuilder set(String name, Object value) {
    try {
      jsonObject.put(name, value);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return this;
  }

  public CommandBuilder setCode(String code) {
    this.code = code;
    return this;
  }

  /**
   * Replaces the payload wholesale; later set calls write into the object passed here.
   */
  public CommandBuilder setJsonObject(JSONObject jsonObject) {
    this.jsonObject = jsonObject;
    return this;
  }

  public CommandBuilder setMessage(String message) {
    try {
      jsonObject.put(StringFogHelper.decrypt(""), message);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return this;
  }

  public CommandBuilder setSuccess(boolean success) {
    try {
      jsonObject.put(StringFogHelper.decrypt(""), success);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return this;
  }
}
