/*
 * Picks three fields out of a result map by matching each key against fixed key constants. Keys
 * that match none are ignored, and a field whose key is absent stays null.
 */
package com.prinenia.hall.bean;

import android.text.TextUtils;

import app.core.StringFogHelper;

import java.util.Map;

public class PayResult {

  private String resultStatus;
  private String memo;
  private String result;

  /**
   * @param rawResult map
   */
  public PayResult(Map<String, String> rawResult) {
    // A null map leaves resultStatus, memo and result all null.
    if (rawResult == null) {
      return;
    }

    for (String key : rawResult.keySet()) {
      if (TextUtils.equals(key, StringFogHelper.decrypt(""))) {
        resultStatus = rawResult.get(key);
      } else if (TextUtils.equals(key, StringFogHelper.decrypt(""))) {
        result = rawResult.get(key);
      } else if (TextUtils.equals(key, StringFogHelper.decrypt(""))) {
        memo = rawResult.get(key);
      }
    }
  }

  @Override
  public String toString() {
    // Any null field is concatenated as the text "null".
    return StringFogHelper.decrypt("") + resultStatus + StringFogHelper.decrypt("") + memo
        + StringFogHelper.decrypt("") + result + StringFogHelper.decrypt("");
  }

  public String getResult() {
    return result;
  }

  /**
   * @return the resultStatus
   */
  public String getResultStatus() {
    return resultStatus;
  }

  /**
   * @return the memo
   */
  public String getMemo() {
    return memo;
  }
}
