/*
 * Turns server XML responses that describe registration terminals into terminal objects, and
 * carries each terminal between Android components as a Parcelable. parseGetTerminals reads a list
 * response holding an available count and any number of terminal elements. parseCreateTerminal
 * reads the reply to a single creation and fills fixed values for the fields that reply lacks.
 * Both paths take field text from the first matching descendant tag and reject bad input with
 * RtuParserErrorException when required fields are missing. They also sort codecs into audio and
 * video lists by the name of each codec's parent element, and hand the raw parameter text to
 * TerminalParameterParser. Fields, flags, codec lists and the parameter map are written and read
 * back in one fixed order.
 */
package ru.beldavo.rtuprototype.rtuconnection;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.rtuconnection.parser.TerminalParameterParser;

public class RtuTerminalInfo implements Parcelable {
	public static enum CodecType {
		Audio, Video, Unknown;

		@Override
		public String toString() {
			switch (this) {
			case Audio:
				return "Audio";
			case Video:
				return "Video";
			case Unknown:
				return "Unknown";
			}
			return Unknown.toString();
		}
	};

	public static class Codec implements Parcelable {
		public final String name;
		public final CodecType type;

		public Codec(String name, CodecType type) {
			// "H.264" is stored as "H264", so both spellings end up with the same name; a null
			// name throws NullPointerException.
			this.name = name.equals("H.264") ? "H264" : name;
			this.type = type;
		}

		public static final Parcelable.Creator<Codec> CREATOR = new Parcelable.Creator<Codec>() {
			@Override
			public Codec createFromParcel(Parcel source) {
				String name = source.readString();
				String type = source.readString();
				// The type travels as its enum constant name and is rebuilt with valueOf, so the
				// text must match a constant exactly or IllegalArgumentException is thrown; the
				// name passes through the constructor again, so the H.264 rule reapplies.
				Codec video = new Codec(name, CodecType.valueOf(type));
				return video;
			}

			@Override
			public Codec[] newArray(int size) {
				return new Codec[size];
			}
		};

		@Override
		public String toString() {
			return "{" + type + ", " + name + "}";
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(name);
			dest.writeString(type.name());
		}
	}

	public String id = "";
	public String user = "";
	public String password = "";
	public String type = "";
	public String TTL = "";
	// если описание содержит uniqueId после '@', здесь хранится часть строки до '@'
	public String desc = "";
	public String kind = "";
	public String clientType = "";
	/**
	 * Starts as null, unlike the other strings, until parseDescAndUniqueId or unparceling sets it.
	 */
	public String deviceId;
	public String deviceToken = "";
	// true если можно принимать входящие звонки
	private boolean enableReceivingCalls = true;
	// терминал существует на сервере
	private boolean bCreated = false;
	// codecs the terminal supports
	private ArrayList<Codec> audioCodecs = new ArrayList<RtuTerminalInfo.Codec>();
	private ArrayList<Codec> videoCodecs = new ArrayList<RtuTerminalInfo.Codec>();
	// additional parameters set for the terminal
	private HashMap<String, Object> terminalParameters = new HashMap<>();

	/**
	 * RtuCommandParser supplies the root element, and the connection and command exceptions it
	 * declares pass through. The result map is keyed by terminal id, so a later terminal with the
	 * same id replaces an earlier one.
	 */
	public static RTUTerminals parseGetTerminals(String response)
			throws RtuParserErrorException, RtuConnectionException,
			RtuCommandErrorException {
		Map<String, RtuTerminalInfo> terminals = new HashMap<String, RtuTerminalInfo>();

		RtuCommandParser parser = new RtuCommandParser(response);
		Element el = parser.getElement();
		// getting terminals
		NodeList nlATC = el
				.getElementsByTagName("available_terminals_count");
		Element elATC;
		String sCount;
		int iAvailableTerminalsCount;
		// Exactly one available_terminals_count element is required, and its text must parse as an
		// int, e.g. "3" gives 3; a missing, repeated, empty or non-numeric count throws
		// RtuParserErrorException before any terminal is read.
		if (nlATC != null && nlATC.getLength() == 1) {
			elATC = (Element) nlATC.item(0);
			Node nCount = elATC.getFirstChild();
			sCount = nCount != null ? nCount.getNodeValue() : null;
			if (sCount == null || sCount.isEmpty()) {
				throw new RtuParserErrorException(response);
			} else {
				try {
					iAvailableTerminalsCount = Integer.parseInt(sCount);
				} catch (NumberFormatException e) {
					RtuLog.e("Cannot parse available terminals count");
					throw new RtuParserErrorException(response);
				}
			}
		} else {
			throw new RtuParserErrorException(response);
		}

		// parsing terminals
		NodeList nlTerm = el.getElementsByTagName("terminal");
		if (nlTerm != null && nlTerm.getLength() > 0) {
			// terminal exists
			for (int i = 0; i < nlTerm.getLength(); i++) {
				RtuTerminalInfo terminal = new RtuTerminalInfo();
				// Terminals listed by the server already exist there, so the created flag is set
				// at once.
				terminal.bCreated = true;
				Element node = (Element) nlTerm.item(i);
				// getElementsByTagName searches all descendants, so each field comes from the
				// first matching tag at any depth inside this terminal. For id, type, login and
				// password an empty element yields null, which the check below rejects.
				NodeList nl = node.getElementsByTagName("terminal_id");
				if (nl != null && nl.getLength() > 0) {
					Element elem = (Element) nl.item(0);
					terminal.id = elem.getFirstChild() != null ? elem.getFirstChild().getNodeValue() : null;
				}
				nl = node.getElementsByTagName("terminal_type");
				if (nl != null && nl.getLength() > 0) {
					Element elem = (Element) nl.item(0);
					terminal.type = elem.getFirstChild() != null ? elem.getFirstChild().getNodeValue() : null;
				}
				nl = node.getElementsByTagName("login");
				if (nl != null && nl.getLength() > 0) {
					Element elem = (Element) nl.item(0);
					terminal.user = elem.getFirstChild() != null ? elem.getFirstChild().getNodeValue() : null;
				}
				nl = node.getElementsByTagName("password");
				if (nl != null && nl.getLength() > 0) {
					Element elem = (Element) nl.item(0);
					terminal.password = elem.getFirstChild() != null ? elem.getFirstChild().getNodeValue() : null;
				}
				nl = node.getElementsByTagName("ttl");
				if (nl != null && nl.getLength() > 0) {
					Element elem = (Element) nl.item(0);
					// The optional fields from here on read the first child without a null check,
					// so an empty element throws NullPointerException.
					terminal.TTL = elem.getFirstChild().getNodeValue();
				}
				nl = node.getElementsByTagName("terminal_description");
				if (nl != null && nl.getLength() > 0) {
					Element elem = (Element) nl.item(0);
					terminal.parseDescAndUniqueId(elem.getFirstChild().getNodeValue());
				}
				nl = node.getElementsByTagName("terminal_kind");
				if (nl != null && nl.getLength() > 0) {
					Element elem = (Element) nl.item(0);
					terminal.kind = elem.getFirstChild().getNodeValue();
				}
				nl = node.getElementsByTagName("rtu_client_type");
				if (nl != null && nl.getLength() > 0) {
					Element elem = (Element) nl.item(0);
					terminal.clientType = elem.getFirstChild().getNodeValue();
				}
				nl = node.getElementsByTagName("device_token");
				if (nl != null && nl.getLength() > 0) {
					Element elem = (Element) nl.item(0);
					terminal.deviceToken = elem.getFirstChild()
							.getNodeValue();
				}
				nl = node.getElementsByTagName("enabled_receiving_call");
				if (nl != null && nl.getLength() > 0) {
					Element elem = (Element) nl.item(0);
					// Only the exact text "true" enables incoming calls; any other text disables
					// them, and an absent element keeps the default true.
					terminal.enableReceivingCalls = elem.getFirstChild()
							.getNodeValue().equals("true");
				}

				// checking params
				if (terminal.id == null || terminal.id.isEmpty()
						|| terminal.type == null || terminal.type.isEmpty()
						|| terminal.user == null || terminal.user.isEmpty()
						|| terminal.password == null
						|| terminal.password.isEmpty()
						|| terminal.kind == null || terminal.kind.isEmpty()
						|| !terminal.kind.contains("RTUClient")) {
					// Reached when id, type, login, password or kind is null or empty, or kind
					// lacks "RTUClient" ("RTUClientMobile" passes, "Phone" fails). A missing
					// element leaves the empty default and also lands here, and one bad terminal
					// rejects the whole response.
					RtuLog.e("Wrong terminal params have been received or parsing error has occurred");
					throw new RtuParserErrorException(response);
				}

				// The parent element decides the type: <audio><codec>G711</codec></audio> gives an
				// Audio codec, and <video><codec>H.264</codec></video> gives a Video codec named
				// H264. Any other parent throws RtuParserErrorException.
				nl = node.getElementsByTagName("codec");
				if (nl != null && nl.getLength() > 0) {
					for (int j = 0; j < nl.getLength(); j++) {
						String codecName = ((Element) nl.item(j))
								.getFirstChild().getNodeValue();

						Node nCodecType = nl.item(j).getParentNode();
						if (nCodecType != null) {
							String sCodecType = nCodecType.getNodeName();
							if (sCodecType != null && !sCodecType.isEmpty()) {
								// Unknown is only a starting value; each branch below either
								// replaces it or throws, so only Audio and Video reach the lists.
								CodecType type = CodecType.Unknown;

								if (sCodecType.equals("audio")) {
									type = CodecType.Audio;
								} else if (sCodecType.equals("video")) {
									type = CodecType.Video;
								} else {
									RtuLog.e("Wrong terminal params have been received or parsing error has occurred");
									throw new RtuParserErrorException(response);
								}

								Codec codec = new Codec(
										codecName, type);
								if (codec.type == CodecType.Audio) {
									terminal.audioCodecs.add(codec);
								} else if (codec.type == CodecType.Video) {
									RtuLog.d("dbg", "add videocodec: " + codec);
									terminal.videoCodecs.add(codec);
								}
							}
						}
					}
				}

				nl = node.getElementsByTagName("parameters");
				if (nl != null && nl.getLength() > 0) {
					Element elem = (Element) nl.item(0);
					String parameters = elem.getFirstChild().getNodeValue();
					// parseParameters catches its own failures, so bad parameter text never
					// rejects the terminal.
					terminal.terminalParameters.putAll(parseParameters(terminal, parameters));
				}

				terminals.put(terminal.id, terminal);
			}
		}

		RTUTerminals result = new RTUTerminals();
		// A valid count with no terminal elements yields that count and an empty map.
		result.availableCount = iAvailableTerminalsCount;
		result.terminals = terminals != null ? terminals
				: new HashMap<String, RtuTerminalInfo>();

		return result;
	}

	
	/**
	 * Splits at the first '@': "Phone@abc" gives desc "Phone" and deviceId "abc", and "a@b@c"
	 * gives "a" and "b@c". With no '@', or with '@' last as in "Phone@", the whole value stays in
	 * desc and deviceId becomes empty. value must not be null.
	 */
	public void parseDescAndUniqueId(String value) {
		int index = value.indexOf('@');
		if (index == -1 || index == value.length()-1) {
			this.deviceId = "";
			this.desc = value;
		} else {
			this.deviceId = value.substring(index + 1);
			this.desc = value.substring(0, index);
		}
	}
	
	/**
	 * Only id, login, password, ttl, codecs and parameters come from the response; the description
	 * is the one the caller passes in.
	 */
	public static RtuTerminalInfo parseCreateTerminal(String response, String desc)
			throws RtuParserErrorException, RtuConnectionException,
			RtuCommandErrorException {
		RtuTerminalInfo terminal = new RtuTerminalInfo();

		RtuCommandParser parser = new RtuCommandParser(response);
		Element node = parser.getElement();

		NodeList nl = node.getElementsByTagName("terminal_id");
		if (nl != null && nl.getLength() > 0) {
			Element elem = (Element) nl.item(0);
			terminal.id = elem.getFirstChild() != null ? elem.getFirstChild().getNodeValue() : null;
		}

		// hardcode desc & others
		terminal.type = "Registerable";
		terminal.parseDescAndUniqueId(desc);
		terminal.bCreated = true;
		terminal.kind = "RTUClient";
		terminal.clientType = "Android";

		nl = node.getElementsByTagName("login");
		if (nl != null && nl.getLength() > 0) {
			Element elem = (Element) nl.item(0);
			terminal.user = elem.getFirstChild() != null ? elem.getFirstChild().getNodeValue() : null;
		}
		nl = node.getElementsByTagName("password");
		if (nl != null && nl.getLength() > 0) {
			Element elem = (Element) nl.item(0);
			terminal.password = elem.getFirstChild() != null ? elem.getFirstChild().getNodeValue() : null;
		}
		nl = node.getElementsByTagName("ttl");
		if (nl != null && nl.getLength() > 0) {
			Element elem = (Element) nl.item(0);
			terminal.TTL = elem.getFirstChild().getNodeValue();
		}

		// checking needed params
		if (terminal.id == null || terminal.id.isEmpty() || terminal.user == null
				|| terminal.user.isEmpty() || terminal.password == null
				|| terminal.password.isEmpty()) {
			// Only id, login and password are required here, since type and kind were set above.
			RtuLog.e("Wrong terminal params have been received or parsing error has occurred");
			throw new RtuParserErrorException(response);
		}

		nl = node.getElementsByTagName("codec");
		if (nl != null && nl.getLength() > 0) {
			for (int j = 0; j < nl.getLength(); j++) {
				Element nCodecName = (Element) nl.item(j);
				// Codec text is read without a null check, so an empty codec element throws
				// NullPointerException; the type is chosen by parent element name as in
				// parseGetTerminals.
				String codecName = nCodecName.getFirstChild().getNodeValue();

				Node nCodecType = nl.item(j).getParentNode();
				if (nCodecType != null) {
					String sCodecType = nCodecType.getNodeName();
					if (sCodecType != null && !sCodecType.isEmpty()) {
						CodecType type = CodecType.Unknown;

						if (sCodecType.equals("audio")) {
							type = CodecType.Audio;
						} else if (sCodecType.equals("video")) {
							type = CodecType.Video;
						} else {
							RtuLog.e("Wrong terminal params have been received or parsing error has occurred");
							throw new RtuParserErrorException(response);
						}

						Codec codec = new Codec(
								codecName, type);
						if (codec.type == CodecType.Audio) {
							terminal.audioCodecs.add(codec);
						} else if (codec.type == CodecType.Video) {
							terminal.videoCodecs.add(codec);
						}
					}
				}
			}
		}

		nl = node.getElementsByTagName("parameters");
		if (nl != null && nl.getLength() > 0) {
			Element elem = (Element) nl.item(0);
			String parameters = elem.getFirstChild().getNodeValue();
			RtuLog.d(parameters);
			terminal.terminalParameters.putAll(parseParameters(terminal, parameters));
		}

		RtuLog.d("parsed terminal: " + terminal.toString());
		return terminal;
	}

	
	/**
	 * Any exception from TerminalParameterParser is logged at info level and swallowed, so
	 * parameter problems never fail terminal parsing; the parser is given the terminal itself.
	 */
	private static Map<String, Parcelable> parseParameters(RtuTerminalInfo terminal, String parameters) {
		Map<String, Parcelable> result = new HashMap<>();
		try {
			TerminalParameterParser parser = new TerminalParameterParser(terminal);
			parser.parse(parameters);
		} catch (Exception e) {
			// Recoverable error, do not rethrow
			RtuLog.i(RtuTerminalInfo.class.getSimpleName(),
					"Recoverable error: can't find additional terminal parameters", e);
		}
		return result;
	}

	public ArrayList<Codec> getAudioCodecs() {
		return audioCodecs;
	}

	public ArrayList<Codec> getVideoCodecs() {
		return videoCodecs;
	}

	public void putParameter(String parameter, Object value) {
		// Any Object is accepted, but writeToParcel writes the map with writeMap, so values must
		// be types a Parcel can write.
		terminalParameters.put(parameter, value);
	}

	public Map<String, Object> getParameters() {
		// Callers get a read-only view; changes go through putParameter.
		return Collections.unmodifiableMap(terminalParameters);
	}

	public Object getParameter(String parameter) {
		// Returns null both when the key is absent and when null was stored under it.
		return !terminalParameters.containsKey(parameter) ? null : terminalParameters.get(parameter);
	}

	public String getStringParameter(String parameter) {
		// Returns null when the key is absent or the stored value is not a String.
		if (!terminalParameters.containsKey(parameter)) {
			return null;
		}
		Object value = terminalParameters.get(parameter);
		if (value instanceof String) {
			return (String)value;
		}
		return null;
	}

	public UssdMenuInfo getUssdMenuInfo() {
		UssdMenuInfo result = null;
		try {
			// A value of another type raises ClassCastException, which is logged and gives null,
			// just as an absent key does.
			result = (UssdMenuInfo) getParameter("ussd_menu");
		} catch (Exception e) {
			RtuLog.e("Invalid ussd menu info", e);
		}
		return result;
	}
	
	public boolean isVideoEnabled() {
		// Video counts as enabled as soon as one video codec was parsed.
		return !videoCodecs.isEmpty();
	}

	public boolean isAudioEnabled() {
		return !audioCodecs.isEmpty();
	}

	public String toString() {
		// The password is masked as "***"; codecs and parameters are left out.
		return "{ id = " + id + ", username = " + user + ", password = "
				+ "***" + ", type = " + type + ", TTL = " + TTL
				+ ", desc = " + desc + ", kind = " + kind + ", clientType = " + clientType
				+ ", deviceId = " + deviceId
				+ ", deviceToken: " + deviceToken
				+ ", enableReceivingCalls: " + enableReceivingCalls + " }";
	}

	public static final Parcelable.Creator<RtuTerminalInfo> CREATOR =
			new Parcelable.Creator<RtuTerminalInfo>() {
				@Override
				public RtuTerminalInfo createFromParcel(Parcel source) {
					RtuTerminalInfo tinfo = new RtuTerminalInfo();
					// Reads in the exact order writeToParcel writes: ten strings, two flag bytes,
					// the audio and then the video codec list, then the parameter map.
					tinfo.id = source.readString();
					tinfo.user = source.readString();
					tinfo.password = source.readString();
					tinfo.type = source.readString();
					tinfo.TTL = source.readString();
					tinfo.desc = source.readString();
					tinfo.kind = source.readString();
					tinfo.clientType = source.readString();
					tinfo.deviceId = source.readString();
					tinfo.deviceToken = source.readString();
					tinfo.enableReceivingCalls = source.readByte() == 1;
					tinfo.bCreated = source.readByte() == 1;
					// The class loader lets the Codec entries and map values be rebuilt from the
					// parcel.
					tinfo.audioCodecs = source.readArrayList(getClass().getClassLoader());
					tinfo.videoCodecs = source.readArrayList(getClass().getClassLoader());
					tinfo.terminalParameters = source.readHashMap(getClass().getClassLoader());
					return tinfo;
				}

				@Override
				public RtuTerminalInfo[] newArray(int size) {
					return new RtuTerminalInfo[size];
				}
			};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.user);
		dest.writeString(this.password);
		dest.writeString(this.type);
		dest.writeString(this.TTL);
		dest.writeString(this.desc);
		dest.writeString(this.kind);
		dest.writeString(this.clientType);
		dest.writeString(this.deviceId);
		dest.writeString(this.deviceToken);
		// Each flag is written as one byte, 1 or 0, which CREATOR compares with 1.
		dest.writeByte((byte) (this.enableReceivingCalls ? 1 : 0));
		dest.writeByte((byte) (this.bCreated ? 1 : 0));
		dest.writeList(audioCodecs);
		dest.writeList(videoCodecs);
		dest.writeMap(terminalParameters);
	}

}
