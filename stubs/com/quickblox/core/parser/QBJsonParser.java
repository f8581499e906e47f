// Stand-in for QuickBlox core's JSON parser of a query: Gson reads the answer into the query's deserializer
// class, whose getEntity() gives the result (a Void deserializer gives null).
package com.quickblox.core.parser;

import com.google.gson.Gson;

import java.lang.reflect.Method;

public class QBJsonParser<T> {

    private final Gson gson = new Gson();
    private Class<?> deserializer = Void.class;

    public void setDeserializer(Class<?> deserializer) {
        this.deserializer = deserializer;
    }

    public Object parseJson(String json) {
        if (deserializer == Void.class) {
            return null;
        }
        return gson.fromJson(json, deserializer);
    }

    @SuppressWarnings("unchecked")
    public T getEntity(Object answer) {
        if (answer == null) {
            return null;
        }
        try {
            Method getEntity = answer.getClass().getMethod("getEntity");
            return (T) getEntity.invoke(answer);
        } catch (NoSuchMethodException e) {
            return (T) answer;
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the entity of " + answer.getClass().getName(), e);
        }
    }
}
