package com.zalviren.phaser.json;

import com.zalviren.cover.dependencies.Dependencies;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class JsonUtils {
  public static final String DEPENDENCIES_CLASSPATH_PLACEHOLDER = "$dependenciesClasspath$";

  /** Character that encloses placeholder names. */
  public static final char placeholderDelimiter = '$';

  /**
   * Returns a copy of {@code baseObject} in which every occurrence of a key of {@code
   * replacements} in its text fields, and in the text elements of its array fields, is replaced
   * by the corresponding value.
   */
  public static ObjectNode replacePlaceholders(
      ObjectNode baseObject, Map<String, String> replacements) {
    // A null input gives null back.
    if (baseObject == null) {
      return baseObject;
    }

    // Edits go into a copy while iterating the original, so the caller's object is never changed.
    // Only top-level fields are rewritten; nested objects are copied as they are.
    ObjectNode result = baseObject.deepCopy();

    for (Iterator<Map.Entry<String, JsonNode>> fieldsIterator = baseObject.fields();
        fieldsIterator.hasNext(); ) {

      Map.Entry<String, JsonNode> fieldEntry = fieldsIterator.next();
      JsonNode fieldValue = fieldEntry.getValue();

      if (fieldValue.isTextual()) {
        String modifiedFieldText = replacePlaceholders(fieldValue.textValue(), replacements);
        result.put(fieldEntry.getKey(), modifiedFieldText);
      }

      // Replace placeholders in the text elements of array values.
      if (fieldValue.isArray()) {
        ArrayNode array = (ArrayNode) fieldValue;
        // Only direct text elements are rewritten; numbers, objects and nested arrays stay as
        // copied.
        ArrayNode modifiedArray = array.deepCopy();
        for (int i = 0; i < modifiedArray.size(); i++) {
          if (modifiedArray.get(i).isTextual()) {
            String modifiedText =
                replacePlaceholders(modifiedArray.get(i).textValue(), replacements);
            modifiedArray.set(i, new TextNode(modifiedText));
          }
        }
        result.put(fieldEntry.getKey(), modifiedArray);
      }
    }

    return result;
  }

  /**
   * For example, "-cp $dependenciesClasspath$" becomes "-cp " followed by the text returned by
   * getClasspath().
   */
  public static ObjectNode replaceClasspathPlaceholders(
      ObjectNode baseObject, Dependencies dependencies) {
    HashMap<String, String> replacements = new HashMap<>();
    replacements.put(DEPENDENCIES_CLASSPATH_PLACEHOLDER, dependencies.getClasspath());
    return replacePlaceholders(baseObject, replacements);
  }

  /**
   * Replace all keys of {@code replacements} with their corresponding values, in the {@code
   * fieldText} parameter.
   */
  private static String replacePlaceholders(
      String fieldText, Map<String, String> replacements) {
    // Keys are replaced one after another in map order, so a value that itself contains another
    // key may be rewritten by a later pass.
    String modifiedFieldText = fieldText;
    for (Map.Entry<String, String> entry : replacements.entrySet()) {
      String placeholder = entry.getKey();
      String value = entry.getValue();
      modifiedFieldText = modifiedFieldText.replace(placeholder, value);
    }
    return modifiedFieldText;
  }

  /**
   * Merge two configurations into their union; fields of {@code overrides} win. If either is
   * missing or null, the other one is returned unchanged.
   */
  public static ObjectNode merge(ObjectNode base, ObjectNode overrides) {
    if (base == null || base.isNull()) {
      return overrides;
    }
    if (overrides == null || overrides.isNull()) {
      return base;
    }
    // The merge is shallow. For example, base {a:1,b:{x:1}} with overrides {b:{y:2}} gives
    // {a:1,b:{y:2}}. When one side is null, the other is returned as is, not as a copy.
    ObjectNode config = base.deepCopy();
    config.setAll(overrides); // Overwrite field, if exists.
    return config;
  }

  /**
   * The node must not be Java null. Whitespace-only text counts as non-empty.
   */
  public static boolean isNullOrEmpty(JsonNode node) {
    return node.isNull() || (node.isTextual() && node.textValue().equals(""));
  }
}
