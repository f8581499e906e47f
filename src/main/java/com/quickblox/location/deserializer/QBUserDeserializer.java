/*
 * Gson deserializer for QBUser that passes the raw JSON element to a new default Gson instance.
 */
package com.quickblox.location.deserializer;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.quickblox.users.model.QBUser;

import java.lang.reflect.Type;

public class QBUserDeserializer implements JsonDeserializer<QBUser>{

	@Override
	public QBUser deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		
		// A new Gson is used instead of context, so adapters registered on the calling Gson do not
		// apply here and this deserializer is not called again.
		return new Gson().fromJson(json, QBUser.class);
	}

	
}
