/*
 * Turns inflector example trees into JSON-ready values or plain text, and can first pull their
 * numbers and string lengths inside the limits of a Swagger 2 model. Each public method dispatches
 * on the example's simple class name. asJsonValue returns scalars as their boxed values and sends
 * object and array examples through processObjectExampleAsJson and processArrayExampleAsJson,
 * which call back into asJsonValue for each child to build a Gson tree. preProcessExampleValues
 * mutates examples in place, walking the same tree shape and delegating to preProcessStringValue
 * and preProcessNumberValue, so calling it first makes the conversion methods see the adjusted
 * values. No state is shared; all fields and methods are static.
 */
package com.elberen.blazesv.dsl.converter.utils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.swagger.inflector.examples.models.ArrayExample;
import io.swagger.inflector.examples.models.BigIntegerExample;
import io.swagger.inflector.examples.models.BooleanExample;
import io.swagger.inflector.examples.models.DecimalExample;
import io.swagger.inflector.examples.models.DoubleExample;
import io.swagger.inflector.examples.models.Example;
import io.swagger.inflector.examples.models.FloatExample;
import io.swagger.inflector.examples.models.IntegerExample;
import io.swagger.inflector.examples.models.LongExample;
import io.swagger.inflector.examples.models.ObjectExample;
import io.swagger.inflector.examples.models.StringExample;
import io.swagger.models.AbstractModel;
import io.swagger.models.ArrayModel;
import io.swagger.models.Model;
import io.swagger.models.utils.PropertyModelConverter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class Swagger2ExampleUtils {

    /**
     * These names are compared with getClass().getSimpleName(), so dispatch depends on the
     * unqualified class name alone: a subclass of any of these example types has its own simple
     * name and falls to the default branch of each switch.
     */
    private static final String STRING_EXAMPLE = "StringExample";
    private static final String BIG_INTEGER_EXAMPLE = "BigIntegerExample";
    private static final String DECIMAL_EXAMPLE = "DecimalExample";
    private static final String BOOLEAN_EXAMPLE = "BooleanExample";
    private static final String DOUBLE_EXAMPLE = "DoubleExample";
    private static final String FLOAT_EXAMPLE = "FloatExample";
    private static final String INTEGER_EXAMPLE = "IntegerExample";
    private static final String LONG_EXAMPLE = "LongExample";
    private static final String OBJECT_EXAMPLE = "ObjectExample";
    private static final String ARRAY_EXAMPLE = "ArrayExample";


    public Swagger2ExampleUtils() {
    }

    /**
     * The runtime type of the result tells the caller how to write it: a String for text, a boxed
     * number or Boolean for scalars, and a JsonObject or JsonArray for containers, which is the
     * set processObjectExampleAsJson checks for. A null example and an unrecognised kind both give
     * an empty string, so a caller cannot tell either from a text example holding an empty string.
     */
    public static Object asJsonValue(Example example) {
        if (example == null) {
            return "";
        }

        switch (example.getClass().getSimpleName()) {

            case STRING_EXAMPLE:
                return ((StringExample)example).textValue();

            case BIG_INTEGER_EXAMPLE:
                return ((BigIntegerExample)example).getValue();

            case DECIMAL_EXAMPLE:
                return ((DecimalExample)example).getValue();

            case BOOLEAN_EXAMPLE:
                return ((BooleanExample)example).getValue();

            case DOUBLE_EXAMPLE:
                return ((DoubleExample)example).getValue();

            case FLOAT_EXAMPLE:
                return ((FloatExample)example).getValue();

            case INTEGER_EXAMPLE:
                return ((IntegerExample)example).getValue();

            case LONG_EXAMPLE:
                return ((LongExample)example).getValue();

            case OBJECT_EXAMPLE:
                return processObjectExampleAsJson((ObjectExample)example);

            case ARRAY_EXAMPLE:
                return processArrayExampleAsJson((ArrayExample)example);

            default:
                return "";
        }

    }

    /**
     * Only scalar kinds yield text: each boxed value is null-checked and rendered with toString,
     * so a DoubleExample holding 2.5 gives "2.5" and one with no value gives an empty string.
     * Object and array examples fall to the default branch and also give an empty string, so
     * containers need asJsonValue.
     */
    public static String asStringValue(Example example) {
        if (example == null) {
            return "";
        }

        switch (example.getClass().getSimpleName()) {

            case STRING_EXAMPLE:
                return ((StringExample)example).textValue();

            case BIG_INTEGER_EXAMPLE:
                BigInteger bigIntegerValue = ((BigIntegerExample)example).getValue();
                return bigIntegerValue != null ? bigIntegerValue.toString() : "";

            case DECIMAL_EXAMPLE:
                BigDecimal decimalValue = ((DecimalExample)example).getValue();
                return decimalValue != null ? decimalValue.toString() : "";

            case BOOLEAN_EXAMPLE:
                Boolean booleanValue = ((BooleanExample)example).getValue();
                return booleanValue != null ? booleanValue.toString() : "";

            case DOUBLE_EXAMPLE:
                Double doubleValue = ((DoubleExample)example).getValue();
                return doubleValue != null ? doubleValue.toString() : "";

            case FLOAT_EXAMPLE:
                Float floatValue = ((FloatExample)example).getValue();
                return floatValue != null ? floatValue.toString() : "";

            case INTEGER_EXAMPLE:
                Integer integerValue = ((IntegerExample)example).getValue();
                return integerValue != null ? integerValue.toString() : "";

            case LONG_EXAMPLE:
                Long longValue = ((LongExample)example).getValue();
                return longValue != null ? longValue.toString() : "";

            default:
                return "";
        }
    }

    /**
     * Adjusts the example in place to the model's limits and returns nothing. Nothing happens
     * unless both arguments are non-null and the model is an AbstractModel, since the limits are
     * read through that type; the check runs again at each level of recursion, so a child whose
     * derived model is not an AbstractModel keeps its values. Strings go to preProcessStringValue,
     * numbers to preProcessNumberValue, and object and array examples recurse into their children.
     */
    public static void preProcessExampleValues(Example example, Model model) {
        if (example != null && model != null && AbstractModel.class.isAssignableFrom(model.getClass())) {
            switch (example.getClass().getSimpleName()) {

                case STRING_EXAMPLE:
                    ((StringExample)example).setValue(preProcessStringValue((StringExample)example, (AbstractModel)model));
                    break;

                // Without bounds the value is kept as given. With bounds it goes through double and
                // BigDecimal, and toBigInteger drops any fraction of a bound: with maximum 5.5, a
                // value of 8 becomes 5.
                case BIG_INTEGER_EXAMPLE:
                    if (((AbstractModel)model).getMinimum() == null && ((AbstractModel)model).getMaximum() == null) {
                        break;
                    }
                    ((BigIntegerExample)example).setValue(BigDecimal.valueOf(preProcessNumberValue(((BigIntegerExample)example).getValue().doubleValue(), (AbstractModel)model)).toBigInteger());
                    break;

                // Decimal values go through double and back via BigDecimal.valueOf, which takes
                // the double's canonical text, so clamping 20 against maximum 10 stores 10.0 with
                // scale 1. Unlike the BigInteger and Long cases, this case and the next three run
                // even when the model has no bounds.
                case DECIMAL_EXAMPLE:
                    ((DecimalExample)example).setValue(BigDecimal.valueOf(preProcessNumberValue(((DecimalExample)example).getValue().doubleValue(), (AbstractModel)model)));
                    break;

                case DOUBLE_EXAMPLE:
                    ((DoubleExample)example).setValue(preProcessNumberValue(((DoubleExample)example).getValue(), (AbstractModel)model));
                    break;

                case FLOAT_EXAMPLE:
                    ((FloatExample)example).setValue((float)preProcessNumberValue(((FloatExample)example).getValue().doubleValue(), (AbstractModel)model));
                    break;

                // The cast to int drops any fraction of a bound: with maximum 9.7, a value of 12
                // is clamped to 9.7 and stored as 9.
                case INTEGER_EXAMPLE:
                    ((IntegerExample)example).setValue((int)preProcessNumberValue(((IntegerExample)example).getValue().doubleValue(), (AbstractModel)model));
                    break;

                // Like BigInteger, a long skips the double round trip when the model has no
                // bounds, so values past the range a double holds exactly keep every digit.
                case LONG_EXAMPLE:
                    if (((AbstractModel)model).getMinimum() == null && ((AbstractModel)model).getMaximum() == null) {
                        break;
                    }
                    ((LongExample)example).setValue((long)preProcessNumberValue(((LongExample)example).getValue().doubleValue(), (AbstractModel)model));
                    break;

                // A null map of values ends the call; entries with a null example or with no
                // property of the same name in the model are skipped and keep their values.
                case OBJECT_EXAMPLE:
                    if (((ObjectExample)example).getValues() == null) {
                        return;
                    }
                    for (Map.Entry<String, Example> objectEntry : ((ObjectExample)example).getValues().entrySet()) {
                        if (objectEntry.getValue() == null || model.getProperties() == null || model.getProperties().get(objectEntry.getKey()) == null) {
                            continue;
                        }

                        // The matching property is turned into a model, which carries its limits.
                        Model innerModel = new PropertyModelConverter().propertyToModel(model.getProperties().get(objectEntry.getKey()));
                        preProcessExampleValues(objectEntry.getValue(), innerModel);
                    }
                    break;

                case ARRAY_EXAMPLE:
                    if (((ArrayExample)example).getItems() == null) {
                        return;
                    }
                    // Every item is checked against the model of the array's items.
                    for (Example arrayItem : ((ArrayExample)example).getItems()) {
                        // An ArrayModel supplies the model of its items; any other model is passed
                        // unchanged to each item, so item limits then come from the array's own
                        // model.
                        preProcessExampleValues(arrayItem, model instanceof ArrayModel ? new PropertyModelConverter().propertyToModel(((ArrayModel)model).getItems()) : model);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Each non-null entry is converted with asJsonValue and added with the Gson overload that fits
     * its runtime type. A converted value of any other type, including null, matches no branch, so
     * its key is left out of the result rather than written as JSON null. A null values map gives
     * an empty object.
     */
    protected static JsonObject processObjectExampleAsJson(ObjectExample objectExample) {

        JsonObject jsonBuilder = new JsonObject();
        if (objectExample.getValues() == null) {
            return jsonBuilder;
        }

        for (Map.Entry<String, Example> objectEntry : objectExample.getValues().entrySet()) {
            if (objectEntry.getValue() == null) {
                continue;
            }

            Object forJson = asJsonValue(objectEntry.getValue());
            if (forJson instanceof Number) {
                jsonBuilder.addProperty(objectEntry.getKey(), (Number) forJson);
            } else if (forJson instanceof String) {
                jsonBuilder.addProperty(objectEntry.getKey(), (String) forJson);
            } else if (forJson instanceof Boolean) {
                jsonBuilder.addProperty(objectEntry.getKey(), (Boolean) forJson);
            } else if (forJson instanceof JsonObject) {
                jsonBuilder.add(objectEntry.getKey(), (JsonObject) forJson);
            } else if (forJson instanceof JsonArray) {
                jsonBuilder.add(objectEntry.getKey(), (JsonArray) forJson);
            }
        }
        return jsonBuilder;
    }

    /**
     * The example's items list must be non-null. Object items are converted directly; other
     * non-null items go through asJsonValue and then Gson's toJsonTree, which turns boxed numbers,
     * strings and booleans into JSON primitives and keeps nested JsonObject or JsonArray trees as
     * trees. Null items are skipped, so the array can be shorter than the item list.
     */
    protected static JsonArray processArrayExampleAsJson(ArrayExample arrayExample) {
        JsonArray jsonArray = new JsonArray();
        Gson gson = new Gson();
        for (Example arrayItem : arrayExample.getItems()) {
            if (arrayItem instanceof ObjectExample) {
                jsonArray.add(processObjectExampleAsJson((ObjectExample)arrayItem));
            } else if (arrayItem != null) {
                jsonArray.add(gson.toJsonTree(asJsonValue(arrayItem)));
            }
        }
        return jsonArray;
    }

    /**
     * Returns the text to store rather than changing the example. A null example or value gives an
     * empty string; no length limits, a minLength above maxLength, or a length already within the
     * limits give the text unchanged. A text longer than maxLength is cut to its first maxLength
     * characters, so "abcdef" with maxLength 4 becomes "abcd"; a text shorter than minLength is
     * replaced as a whole by minLength copies of "x", so "ab" with minLength 5 becomes "xxxxx".
     */
    protected static String preProcessStringValue(StringExample example, AbstractModel model) {
        if (example == null || example.getValue() == null) {
            return "";
        }
        String value = example.textValue();
        if (model == null || (model.getMinLength() == null && model.getMaxLength() == null)) {
            return value;
        }
        Integer min = model.getMinLength() != null ? model.getMinLength() : null;
        Integer max = model.getMaxLength() != null ? model.getMaxLength() : null;

        if (min != null && max != null && min > max) {
            return value;
        } else if (min != null && value.length() >= min && max != null && value.length() <= max) {
            return value;
        } else if (max != null && value.length() > max) {
            if (max == 0) {
                return "";
            }
            return value.substring(0, max.intValue());
        } else if (min != null && value.length() < min) {
            return StringUtils.repeat("x", min);
        }

        return value;
    }

    /**
     * Clamps a value to the model's minimum and maximum, both read as doubles. A null value gives
     * 0; no bounds, or a minimum above the maximum, give the value unchanged. With minimum 1 and
     * maximum 10, 15 becomes 10.0, -3 becomes 1.0 and 4 stays 4.0; with only minimum 1 set, 15
     * passes every branch and is returned as 15.0.
     */
    protected static double preProcessNumberValue(Double value, AbstractModel model) {
        if (value == null) {
            return 0;
        }

        if (model == null || (model.getMinimum() == null && model.getMaximum() == null)) {
            return value;
        }

        Double min = model.getMinimum() != null ? model.getMinimum().doubleValue() : null;
        Double max = model.getMaximum() != null ? model.getMaximum().doubleValue() : null;
        if (min != null && max != null && min > max) {
            return value;
        }

        if (min != null && value >= min && max != null && value <= max) {
            return value;
        } else if (max != null && value > max) {
            return max;
        } else if (min != null && value < min) {
            return min;
        }

        return value;
    }
}
