/*
 * Fetches values from JSON given as hutool JSON objects or as text that looks like JSON. Both
 * public methods convert the input with toJson and then call the recursive depth-first find.
 * getOneObjectByPathKey applies find once per "->" segment, each segment starting from the node
 * the previous one returned. JSON null is turned into Java null by clean, and the result is cast
 * unchecked to the caller's type, so a wrong type shows up as a ClassCastException at the caller.
 */
package com.obdavex.common.utils;

import cn.hutool.json.JSON;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONNull;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

/**
 * 从 JSON 文本或 hutool 的 JSON 对象中取值
 */
public class MyJsonUtil {

    /**
     * 按 "a->b->c" 路径取值。每一段先在当前层找；当前层没有时在其下各层深度优先找第一个同名键；
     * 遇到数组时在其元素中找。找不到或值为 JSON null 时返回 null。
     */
    @SuppressWarnings("unchecked")
    public static <T> T getOneObjectByPathKey(String pathKey, Object json) {
        Object current = toJson(json);
        if (current == null || pathKey == null) {
            return null;
        }
        // Example: with {"data":{"list":[{"id":1}]}} and the path "data->id", "data" is found at
        // the top. "id" is not a key of that object, so the search goes down through "list" and
        // its first element and returns 1.
        for (String key : pathKey.split("->")) {
            current = find(current, key.trim());
            if (current == null) {
                return null;
            }
        }
        return (T) current;
    }

    /**
     * 在整棵树中深度优先找第一个名为 key 的值
     */
    @SuppressWarnings("unchecked")
    public static <T> T getOneObjectByKey(String key, Object json) {
        Object root = toJson(json);
        if (root == null) {
            return null;
        }
        return (T) find(root, key);
    }

    /**
     * Anything that is not already hutool JSON is turned into text with toString. Text that hutool
     * does not recognise as an object or array yields null instead of a parse error.
     */
    private static Object toJson(Object json) {
        if (json == null) {
            return null;
        }
        if (json instanceof JSON) {
            return json;
        }
        String text = json.toString().trim();
        if (!JSONUtil.isTypeJSON(text)) {
            return null;
        }
        return JSONUtil.parse(text);
    }

    private static Object find(Object node, String key) {
        if (node instanceof JSONObject jsonObject) {
            // A key present at the current level wins even when its value is JSON null, and the
            // lookup then returns null without searching deeper at that level.
            if (jsonObject.containsKey(key)) {
                return clean(jsonObject.get(key));
            }
            // Children are searched in the object's iteration order, and the first non-null match
            // is returned. A child whose match is JSON null counts as not found, so the search
            // moves on to the next sibling.
            for (Object value : jsonObject.values()) {
                Object found = find(value, key);
                if (found != null) {
                    return found;
                }
            }
        } else if (node instanceof JSONArray jsonArray) {
            for (Object value : jsonArray) {
                Object found = find(value, key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Object clean(Object value) {
        return value instanceof JSONNull ? null : value;
    }
}
