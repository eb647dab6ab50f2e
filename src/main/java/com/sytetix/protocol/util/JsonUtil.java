/*
 * Decoding and encoding all go through one Gson built in the constructor, with three hooks: dates
 * in a chosen pattern in UTC, case-insensitive strings as plain JSON strings, and a factory for
 * anything declared as DirectoryObject. decodeMessage parses a wire line into a tree once, reads
 * its "type", asks ProtocolUtil for the matching message class and decodes the tree into it. The
 * date adapter holds one SimpleDateFormat shared by every call, so its methods are synchronized.
 */
package com.sytetix.protocol.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.sytetix.protocol.vap.ProtocolUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.Location;
import com.sytetix.protocol.vap.datamodel.Person;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.datamodel.VapObject;
import com.sytetix.protocol.vap.message.VapMessage;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * JSON encoding of the VAP types. Fields keep their Java names; a field declared as
 * {@link DirectoryObject} is decoded by its obj_id.obj_type (and subtype) into a User, Person or
 * Location.
 */
public class JsonUtil
{
	/** The dates of the VAP wire, in UTC. */
	public final static String VAP_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	private final Gson gson;

	/**
	 * @param dateFormat the {@link SimpleDateFormat} pattern of dates, read and written in UTC
	 */
	public JsonUtil(String dateFormat)
	{
		// nullSafe() makes JSON null read as null and a null value write as JSON null, which the
		// adapters below depend on because they call nextString() and format() without checking.
		gson = new GsonBuilder()
				.registerTypeAdapter(Date.class, new DateAdapter(dateFormat).nullSafe())
				.registerTypeAdapter(SytetixCaseInsensitiveString.class, new CaseInsensitiveStringAdapter().nullSafe())
				.registerTypeAdapterFactory(new DirectoryObjectAdapterFactory())
				.create();
	}

	public String getJsonStringFromClass(Object o)
	{
		return gson.toJson(o);
	}

	public <T> T getClassFromJsonString(String json, Class<T> c)
	{
		return gson.fromJson(json, c);
	}

	/**
	 * Decodes one line of the wire into the message class its "type" names; null when no message
	 * has that type.
	 */
	public VapMessage decodeMessage(String line)
	{
		// A line that is not a JSON object throws here, from parsing or from getAsJsonObject().
		JsonObject o = JsonParser.parseString(line).getAsJsonObject();
		// For example {"type":"login_request"} leads ProtocolUtil to look up LoginRequest in the
		// message package; a missing "type" passes null, which gives a null class.
		Class<? extends VapMessage> c = ProtocolUtil.getMessageClass(o.has("type") ? o.get("type").getAsString() : null);
		// Decoding from the tree already parsed avoids reading the line a second time.
		return c == null ? null : gson.fromJson(o, c);
	}

	private static class DateAdapter extends TypeAdapter<Date>
	{
		private final SimpleDateFormat format;

		DateAdapter(String pattern)
		{
			format = new SimpleDateFormat(pattern, Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		/**
		 * SimpleDateFormat is not thread-safe and this one instance serves every thread using the
		 * Gson, so writes and reads lock the adapter.
		 */
		@Override
		public synchronized void write(JsonWriter out, Date value) throws IOException
		{
			out.value(format.format(value));
		}

		@Override
		public synchronized Date read(JsonReader in) throws IOException
		{
			String s = in.nextString();
			try
			{
				return format.parse(s);
			}
			catch (ParseException e)
			{
				// The checked ParseException becomes Gson's unchecked exception so it leaves
				// fromJson like any other bad input.
				throw new JsonParseException("Bad date: " + s, e);
			}
		}
	}

	private static class CaseInsensitiveStringAdapter extends TypeAdapter<SytetixCaseInsensitiveString>
	{
		@Override
		public void write(JsonWriter out, SytetixCaseInsensitiveString value) throws IOException
		{
			out.value(value.toString());
		}

		@Override
		public SytetixCaseInsensitiveString read(JsonReader in) throws IOException
		{
			return new SytetixCaseInsensitiveString(in.nextString());
		}
	}

	private static class DirectoryObjectAdapterFactory implements TypeAdapterFactory
	{
		@Override
		@SuppressWarnings("unchecked")
		public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type)
		{
			// Returning null lets Gson use its usual adapters; only a declared type of exactly
			// DirectoryObject, including list elements of that type, comes here.
			if (type.getRawType() != DirectoryObject.class) return null;
			// Kept so getDelegateAdapter can skip this factory; asking for DirectoryObject's
			// adapter otherwise would return this same adapter and recurse.
			final TypeAdapterFactory self = this;
			return (TypeAdapter<T>)new TypeAdapter<DirectoryObject>()
			{
				@Override
				public void write(JsonWriter out, DirectoryObject value) throws IOException
				{
					// Picking the adapter by runtime class writes a User held in a DirectoryObject
					// field with all of its User fields.
					adapterFor(value == null ? DirectoryObject.class : value.getClass()).write(out, value);
				}

				@Override
				public DirectoryObject read(JsonReader in) throws IOException
				{
					if (in.peek() == JsonToken.NULL)
					{
						in.nextNull();
						return null;
					}
					// The whole object is read into a tree first because the type sits inside
					// obj_id, which may come after other fields.
					JsonObject o = JsonParser.parseReader(in).getAsJsonObject();
					return adapterFor(classOf(o)).fromJsonTree(o);
				}

				private TypeAdapter<DirectoryObject> adapterFor(Class<?> c)
				{
					if (c == DirectoryObject.class) return gson.getDelegateAdapter(self, TypeToken.get(DirectoryObject.class));
					return (TypeAdapter<DirectoryObject>)gson.getAdapter(c);
				}
			};
		}

		private static Class<? extends DirectoryObject> classOf(JsonObject o)
		{
			JsonElement id = o.get("obj_id");
			JsonElement type = id != null && id.isJsonObject() ? id.getAsJsonObject().get("obj_type") : null;
			JsonElement subtype = o.get("subtype");
			String t = type != null && !type.isJsonNull() ? type.getAsString() : "";
			if (VapObject.USER_TYPE.equals(t)) return User.class;
			// A patient subtype, compared ignoring case, makes a Person even when obj_type names
			// no person; the user type is checked first, so it still wins.
			if (VapObject.PERSON_TYPE.equals(t) || (subtype != null && !subtype.isJsonNull()
					&& Person.PATIENT_SUBTYPE.equalsIgnoreCase(subtype.getAsString()))) return Person.class;
			if (VapObject.LOCATION_TYPE.equals(t)) return Location.class;
			// Anything unmatched, including a missing obj_id, decodes through the delegate as a
			// plain DirectoryObject.
			return DirectoryObject.class;
		}
	}
}
