/*
 * Models one call-forwarding or do-not-disturb rule and converts it between server XML responses,
 * localized UI text and Android parcels. Static parse methods turn a response body into instances:
 * the DoNotDisturb parser returns the single default DoNotDisturb entry, and the forwarding parser
 * builds one instance per AdditionalForwarding element whose service is Forward or the voicemail
 * name passed in. The weekday schedule is held twice, as an int bitmask and as an EnumSet derived
 * from it, and the parsers and main constructor set both from the same mask. Times pass through
 * normalizeTime on every set and get. writeToParcel and the Parcel constructor must handle fields
 * in the same order.
 */
package ru.beldavo.rtuprototype.rtuconnection;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.R;
import ru.beldavo.rtuprototype.model.RtuVersionInfo;

public class RtuCallForwardingInfo implements Parcelable{
	/**
	 * XML tag names looked up in server responses; the forwarding parser repeats several of them
	 * as literals, so renaming a constant here does not change what that parser searches for.
	 */
	private final static String GUID = "guid"; 
	private final static String ENABLED = "enabled"; 
	private final static String SERVICE = "service"; 
	private final static String IS_DEFAULT = "is_default"; 
	private final static String RESULT = "result"; 
	/** Временной интервал действия активации маршрута **/ 
	private final static String SCHEDULE = "schedule"; 
	/** Активация интервала по времени **/ 
	private final static String TIME_ENABLED = "time_enabled"; 
	/** Начальное время для интервала действия активации маршрута **/
	private final static String TIME_FROM = "time_from"; 
	/** Конечное время для интервала действия активации маршрута **/
	private final static String TIME_TO = "time_to"; 
	/** Активация интервала по дням недели **/
	private final static String DAYS_ENABLED = "days_enabled";
	/**
	 * Weekday tag names, each holding a boolean text value inside an entry's schedule; the
	 * forwarding parser reads them in Monday-to-Sunday order and adds the matching bit of
	 * CallForwardingWeekDays.
	 */
	private final static String TUESDAY = "tuesday";
	private final static String WEDNESDAY = "wednesday";
	private final static String THURSDAY = "thursday";
	private final static String FRIDAY = "friday";
	private final static String SATURDAY = "saturday";
	private final static String SUNDAY = "sunday";
	private final static String MONDAY = "monday";
	private final static String FORWARD = "forward";
	private final static String SOURCE = "source";
	private final static String STATE = "state";
	private final static String TIMEOUT = "timeout";
	
	
	/**
	 * Value of the service element that marks an ordinary forwarding entry; entries whose service
	 * matches neither this nor the voicemail name are skipped by the forwarding parser.
	 */
	private final static String FORWARD_SERVICE = "Forward";
	/* Условие: Всегда - Unconditional, Ответ - NoAnswer, Недоступен - Unreachable, Занято - Busy */
	private final static String UNCONDITIONAL = "Unconditional";
	/**
	 * These state strings are matched exactly (case-sensitive) when parsing, and
	 * getConditionAsString returns them when a condition is turned back into text.
	 */
	private final static String NOANSWER_CONDITION = "NoAnswer";
	private final static String UNREACHABLE_CONDITION = "Unreachable";
	private final static String BUSY_CONDITION = "Busy";
	
	/**
	 * Element name of each rule in a forwarding settings response; the parser creates at most one
	 * instance per such element.
	 */
	private final static String ADDITIONAL_FORWARDING = "AdditionalForwarding";
	/**
	 * Two spellings of the voicemail service name; getVmsString picks one from the version info
	 * and the two parseGetCallForwardingSettings overloads pass one of them to the shared parser.
	 */
	private final static String VOICE_MAIL_FORWARD_SERVICE = "VoiceMailForwarding";
	private final static String VOICE_MAIL_FORWARD_SERVICE_OLD = "VMS";
	

	/**
	 * Union of all seven weekday bits, 1|2|4|8|16|32|64 = 127, the same value the template factory
	 * passes as its every-day mask.
	 */
	public final static int DAYS_BITMASK_ALL = CallForwardingWeekDays.SUNDAY.getCallForwardingDate() |
											   CallForwardingWeekDays.MONDAY.getCallForwardingDate() |
											   CallForwardingWeekDays.TUESDAY.getCallForwardingDate() |
											   CallForwardingWeekDays.WEDNESDAY.getCallForwardingDate() |
											   CallForwardingWeekDays.THURSDAY.getCallForwardingDate() |
											   CallForwardingWeekDays.FRIDAY.getCallForwardingDate() |
											   CallForwardingWeekDays.SATURDAY.getCallForwardingDate();
	
	
	/**
	 * Kind of rule; the int value equals the constant's ordinal, but parcels store the ordinal, so
	 * reordering constants changes what older parcels decode to.
	 */
	public enum CallForwardingType{
		DND(0),
		CALL_FORWARDING(1),
		VOICE_MAIL_CALL_FORWARDING(2);
		private int value;	
		private CallForwardingType(int value) { this.value = value; }
		public int getCallForwardingType(){return this.value;}
		public void setCallForwardingType(int value) { this.value = value; }
		/**
		 * Maps a stored int back to a type; any value other than 0, 1 or 2 falls back to
		 * CALL_FORWARDING rather than failing, so 7 gives CALL_FORWARDING.
		 */
		public static CallForwardingType getCallForwardingTypeByInteger(int type){
			switch(type){
			case 0:
				return CallForwardingType.DND;
			case 1:
				return CallForwardingType.CALL_FORWARDING;
			case 2:
				return CallForwardingType.VOICE_MAIL_CALL_FORWARDING;
			default:
				return CallForwardingType.CALL_FORWARDING;
			}
		}
	}
	/**
	 * When the forward applies; the int values 0 to 3 select both the server state string and the
	 * localized label below.
	 */
	public enum CallForwardingCondition {
		AlWAYS(0),
		UNANSWERED(1),
		UNREACHABLE(2),
		BUSY(3);


		private int value;	
		private CallForwardingCondition(int value) { this.value = value; }
		public int getCallForwardingCondition() { return this.value; }
		public void setCallForwardingCondition(int value) { this.value = value; }
		/**
		 * Produces the server state string, the inverse of the state parsing in
		 * parseGetCallForwardingSettings, so UNANSWERED (1) gives "NoAnswer" and parses back to
		 * UNANSWERED; an unexpected value gives "Unconditional".
		 */
		public String getConditionAsString(){
			final String conditionString;
			if(value == 0){
				conditionString = UNCONDITIONAL;						
			}else if(value == 1){
				conditionString = NOANSWER_CONDITION;  
			}else if(value == 2){
				conditionString = UNREACHABLE_CONDITION; 
			}else if(value == 3){
				conditionString = BUSY_CONDITION; 
			}else{
				conditionString = UNCONDITIONAL; 
			}
			return conditionString;
		}
		/**
		 * Same branching as getConditionAsString but returns a string resource for display; the
		 * context must be non-null because getString is called on it in every branch.
		 */
		public String getConditionAsLocalizedString(Context context){
			final String conditionString;
			if(value == 0){
				conditionString = context.getString(R.string.call_forwarding_condition_always);						
			}else if(value == 1){
				conditionString = context.getString(R.string.call_forwarding_condition_unanswered);						
			}else if(value == 2){
				conditionString = context.getString(R.string.call_forwarding_condition_unreachable);						
			}else if(value == 3){
				conditionString = context.getString(R.string.call_forwarding_condition_busy);						
			}else{
				conditionString = context.getString(R.string.call_forwarding_condition_always); 
			}
			return conditionString;
		}


		/**
		 * Unknown integers map to AlWAYS, so the result is never null; for example 3 gives BUSY
		 * and 9 gives AlWAYS.
		 */
		public static CallForwardingCondition getCallForwardingConditionByInteger(
				int conditionType) {
			switch(conditionType){
			case 0:
				return CallForwardingCondition.AlWAYS;
			case 1:
				return CallForwardingCondition.UNANSWERED;
			case 2:
				return CallForwardingCondition.UNREACHABLE;
			case 3:
				return CallForwardingCondition.BUSY;
			default:
				return CallForwardingCondition.AlWAYS;
			}
		}
	}
	/**
	 * Each day owns one bit, Monday 1 up to Sunday 64, so any set of days fits in the low seven
	 * bits of an int.
	 */
	public enum CallForwardingWeekDays {
		MONDAY(1),
		TUESDAY(2), 
		WEDNESDAY(4),
		THURSDAY(8),
		FRIDAY(16),
		SATURDAY(32),
		SUNDAY(64);

		private int value;
	    
		private CallForwardingWeekDays(int value) {
			this.value = value;
		}
	    
		public int getCallForwardingDate() { return this.value; }

		/**
		 * Returns every day as a collection so getCallForwardingDaysAsString can test whether a
		 * rule covers the whole week with containsAll.
		 */
		public static Collection<?> all() {
			return EnumSet.allOf(CallForwardingWeekDays.class);
		}	
	}
	/**
	 * Rule kind; null after the no-arg constructor until a parser or setter assigns it, and
	 * written as -1 in a parcel while null.
	 */
	private CallForwardingType mType;
	/**
	 * Stays null if the parser meets a state string it does not recognise, since the no-arg
	 * constructor does not set it.
	 */
	private CallForwardingCondition mCondition;

	/**
	 * Source number pattern for the rule; the template uses ".*", which getFromNumberHumanRedable
	 * shows as a hint text.
	 */
	private String mFromNumber;

	/**
	 * Destination number; the parser stores an empty string when the forward element holds only
	 * spaces and a newline.
	 */
	private String mToNumber;
	/**
	 * Start and end of the active time window, always stored in normalizeTime form such as "9:05".
	 */
	private String mFromTime;
	private String mToTime;

	/**
	 * Seconds-or-other-unit value from the timeout element; the main constructor sets it only for
	 * UNANSWERED rules, while the parser sets it whenever the element exists.
	 */
	private int mUnansweredTimer;
	private boolean mIsTimeEnabled;
	private boolean mIsDaysEnabled;
	private boolean mIsEnabled;
	private int mPriority;
	private boolean mIsDefault;
	private boolean mIsSync;
	/**
	 * Days the rule applies to; it must match mCallForwardingkDaysBitMask, and neither setter
	 * updates the other, so callers set both as the constructor and parser do.
	 */
	private EnumSet<CallForwardingWeekDays> mCallForwardingWeekDays = EnumSet.noneOf(CallForwardingWeekDays.class);


	public void setType(CallForwardingType type) {
		mType = type;
	}

	/**
	 * @return the mType
	 */
	public CallForwardingType getType() {
		return mType;
	}

	/**
	 * Weekday bitmask using the CallForwardingWeekDays bit values, for example 33 meaning Monday
	 * and Saturday.
	 */
	private int mCallForwardingkDaysBitMask;
	private String mGuid;



	/**
	 * Builds a rule from UI values; it derives the weekday set from the mask, stores priority plus
	 * 100 (a priority of 5 becomes 105) and keeps the timer only when the condition is UNANSWERED,
	 * leaving it 0 otherwise; times are normalized through their setters.
	 */
	public RtuCallForwardingInfo(String fromNumber /*Номер, с которого должно быть активировано переадресация.*/,
			String toNumber /*Номер, куда должен быть переадресован вызов.*/,
			String fromTime /*Начальное время промежутка.*/,
			String toTime /*Конечное время промежутка.*/,
			int callForwardingkDaysBitMask /*Битовая маска для указания дней недели, для которых должно быть активировано переадресация.*/,
			boolean enabled /*Переадресация будет включена, в противном случае отключена.*/,
			boolean daysEnabled /*Активация интервала по дням недели*/,
			boolean timeEnabled /*Активация интервала по времени*/,
			CallForwardingCondition callForwardingCondition, int priority, int timer, CallForwardingType type,String guid,
			boolean isSync,boolean isDefault) {
		super();
		setIsDefault(false);
		setFromNumber(fromNumber);
		setToNumber(toNumber);
		setFromTime(fromTime);
		setToTime(toTime);
		setCallForwardingkDaysBitMask(callForwardingkDaysBitMask);
		setCallForwardingWeekDays(createCallForwardingWeekDays(callForwardingkDaysBitMask));
		setIsEnabled(enabled);
		setIsDaysEnabled(daysEnabled);
		setIsTimeEnabled(timeEnabled);
		setIsSync(isSync);
		setPriority(priority+100);
		setCondition(callForwardingCondition);
		setType(type);
		setGuid(guid);
		setIsDefault(isDefault);
		if(getCondition() == CallForwardingCondition.UNANSWERED){
			setUnansweredTimer(timer);
		}

	}
	/**
	 * Создаёт объект из другого объекта
	 */
	public RtuCallForwardingInfo(RtuCallForwardingInfo value) {
		// Copies each field through the getters, so the times arrive already normalized and are
		// assigned without normalizing again.
		mGuid = value.getGuid();
		mIsDefault = value.isDefault();
		mIsSync = value.isSync();
		mPriority = value.getPriority();
		mUnansweredTimer = value.getUnansweredTimer();
		mFromNumber = value.getFromNumber();
		mToNumber = value.getToNumber();
		mIsTimeEnabled = value.isTimeEnabled();
		mIsDaysEnabled = value.isDaysEnabled();
		mFromTime = value.getFromTime();
		mToTime = value.getToTime();
		mCallForwardingWeekDays = value.getCallForwardingWeekDays();
		mCallForwardingkDaysBitMask = value.getCallForwardingkDaysBitMask();
		mCondition = value.getCondition();
		mType = value.getType();
		mIsEnabled = value.isEnabled();
	}

	/**
	 * Starting point for the parsers: flags false, numbers 0 and objects null, with an empty
	 * weekday set until a mask is applied.
	 */
	public RtuCallForwardingInfo() {
		mIsEnabled = false;
		mIsTimeEnabled = false;
		mIsDaysEnabled = false;
		mIsSync = false;
	}
	/**
	 * Treats a value as blank only when removing plain spaces leaves exactly one newline, for
	 * example "   \n  "; tabs or other characters make it non-blank.
	 */
	private static boolean isEmptyStringFromResponse(String sourceString) {		
		String unWhitespacesString = sourceString.replace(" ", "");
		if(unWhitespacesString.equals("\n")){
			return true;
		}
		return false;
	}

	/**
	 * Creates a new enabled rule for any source number (".*"), no destination, 00:00 to 23:59 on
	 * all seven days, with a fresh random GUID; the day and time limits start disabled and the
	 * priority gets the constructor's +100 offset.
	 */
	public static RtuCallForwardingInfo getNewTemplateCallForwardingInfo(
			CallForwardingCondition conditionType,int priority,int unansweredTimer,CallForwardingType callForwardingType) {
		return new RtuCallForwardingInfo(".*",
								"",
								"00:00",
								"23:59",
								127, // 01111111 Every day
								true,
								false,
								false,
								conditionType,
								priority,
								unansweredTimer,
								callForwardingType,
								UUID.randomUUID().toString(),
								false,
								false);
	}
	/**
	 * Parses the text into a DOM and delegates to the Document variant; if parsing throws a
	 * parser, SAX or IO exception the result is null, the same as when no matching entry exists.
	 */
	public static RtuCallForwardingInfo parseGetDoNotDisturbSettings(
			String responseBody) throws RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {
			RtuCallForwardingInfo callForwardingInfo = null;
			Document document;
			try {
				document = Utils.createDocumentFromString(responseBody);
				callForwardingInfo  = parseGetDoNotDisturbSettings(document);
			} catch (ParserConfigurationException | SAXException
					| IOException e) {
			}
			return callForwardingInfo;
	}

	/**
	 * Stream counterpart of the String overload, with the same null result on a parse exception.
	 */
	public static RtuCallForwardingInfo parseGetDoNotDisturbSettings(
			InputStream responseBody) throws RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {
			RtuCallForwardingInfo callForwardingInfo = null;
			Document document;
			try {
				document = Utils.createDocumentFromStream(responseBody);
				callForwardingInfo  = parseGetDoNotDisturbSettings(document);
			} catch (ParserConfigurationException | SAXException
					| IOException e) {
			}
			return callForwardingInfo;
	}

	/**
	 * Walks the guid, enabled, service and is_default lists in parallel, so the i-th element of
	 * each must belong to the same entry; the first entry with service "DoNotDisturb" and
	 * is_default "1" wins, becoming a DND rule with its GUID and enabled flag, and null is
	 * returned if none matches.
	 */
	private static RtuCallForwardingInfo parseGetDoNotDisturbSettings(Document document) throws RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {
			RtuCallForwardingInfo callForwardingInfo = null;

				NodeList guidList = document.getElementsByTagName(GUID);

				NodeList isEnabledList = document.getElementsByTagName(ENABLED);
				NodeList serviceList = document.getElementsByTagName(SERVICE);
				NodeList isDefaultList = document.getElementsByTagName(IS_DEFAULT);
				for (int i = 0; i < guidList.getLength(); i++) {
					if(serviceList.item(i).getTextContent().equals("DoNotDisturb") && 
							isDefaultList.item(i).getTextContent().equals("1")){
						callForwardingInfo = new RtuCallForwardingInfo();
						callForwardingInfo.setGuid(guidList.item(i).getTextContent());
						callForwardingInfo.mType = CallForwardingType.DND;
						// Boolean.parseBoolean yields true only for the text "true" in any letter
						// case, so "1" or "yes" reads as disabled.
						callForwardingInfo.setIsEnabled(Boolean.parseBoolean(isEnabledList.item(i).getTextContent()));
						break;
					}
				}
		return callForwardingInfo;
	}

	/**
	 * Tests each day's bit against the mask; for example 33 (1 + 32) gives MONDAY and SATURDAY,
	 * and bits above 64 are ignored.
	 */
	public static EnumSet<CallForwardingWeekDays> createCallForwardingWeekDays(
			int callForwardingkDaysBitMask) {
		EnumSet<CallForwardingWeekDays> weekDays = EnumSet.noneOf(CallForwardingWeekDays.class);
		for (CallForwardingWeekDays callForwardingWeekDays : CallForwardingWeekDays.values()) {
			if((callForwardingkDaysBitMask & callForwardingWeekDays.getCallForwardingDate()) != 0 ){
				weekDays.add(callForwardingWeekDays);
			}
		}
		return weekDays;
	}
	public boolean hasCallForwardingWeekDay(CallForwardingWeekDays weekDay){
		EnumSet<CallForwardingWeekDays> callForwardingWeekDays = getCallForwardingWeekDays();
		return callForwardingWeekDays.contains(weekDay);
	}
	/**
	 * If the day limit is off, or all seven days are chosen, the every-day label is returned;
	 * otherwise short day labels are appended in Monday-to-Sunday order, and an enabled limit with
	 * no days gives an empty string.
	 */
	public String getCallForwardingDaysAsString(Context context){
		String weekDaysString = "";
		if(!isDaysEnabled()){
			return context.getString(R.string.call_forwarding_every_day);
		}
		if(getCallForwardingWeekDays().containsAll(CallForwardingWeekDays.all())){
			weekDaysString = context.getString(R.string.call_forwarding_every_day);
		}else{
			if(getCallForwardingWeekDays().contains(CallForwardingWeekDays.MONDAY)){
				weekDaysString += context.getString(R.string.call_forwarding_monday_short);
			}
			if(getCallForwardingWeekDays().contains(CallForwardingWeekDays.TUESDAY)){
				weekDaysString += context.getString(R.string.call_forwarding_tuesday_short);
			}
			if(getCallForwardingWeekDays().contains(CallForwardingWeekDays.WEDNESDAY)){
				weekDaysString += context.getString(R.string.call_forwarding_wednesday_short);
			}
			if(getCallForwardingWeekDays().contains(CallForwardingWeekDays.THURSDAY)){
				weekDaysString += context.getString(R.string.call_forwarding_thursday_short);
			}
			if(getCallForwardingWeekDays().contains(CallForwardingWeekDays.FRIDAY)){
				weekDaysString += context.getString(R.string.call_forwarding_friday_short);
			}
			if(getCallForwardingWeekDays().contains(CallForwardingWeekDays.SATURDAY)){
				weekDaysString += context.getString(R.string.call_forwarding_saturday_short);
			}
			if(getCallForwardingWeekDays().contains(CallForwardingWeekDays.SUNDAY)){
				weekDaysString += context.getString(R.string.call_forwarding_sunday_short);
			}

		}
		// Removes a trailing ", " from the joined labels so the last day does not end with a
		// separator.
		if(weekDaysString.endsWith(", "))weekDaysString = weekDaysString.substring(0, weekDaysString.length()-2);
		return weekDaysString;

	}

	/**
	 * Appends the time window after the day text only when the time limit is on, for example ";
	 * 9:00 – 18:30", using the normalized getters and an en dash.
	 */
	public String getCallForwardingTimeAndDaysAsString(Context context){		
		String callForwardingTimeAndDaysStrings =	getCallForwardingDaysAsString(context);
		if(isTimeEnabled()){
			String timeString = String.format("; %s \u2013 %s",getFromTime(),getToTime());
			callForwardingTimeAndDaysStrings +=	timeString;		
		}
		return callForwardingTimeAndDaysStrings;
	}

	/**
	 * Returns false when the body cannot be parsed or has no result element. Otherwise the result is the first result
	 * element's text parsed with Boolean.parseBoolean.
	 */
	public static boolean parseDoNotDisturbBoolOperation(String responseBody)
			throws RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {
		boolean success = false;
		Document document;
		try {
			document = Utils.createDocumentFromString(responseBody);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			return success;
		}

		NodeList resultatList = document.getElementsByTagName(RESULT);						
		if(resultatList.getLength() > 0){
			success = Boolean.parseBoolean(resultatList.item(0).getTextContent());
		}
		return success;
	}
	
	/**
	 * Parses a forwarding response where voicemail entries are named with the older service
	 * string.
	 */
	public static ArrayList<RtuCallForwardingInfo> parseGetCallForwardingSettingsOld(String responseBody) throws RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {
		return parseGetCallForwardingSettings(responseBody, VOICE_MAIL_FORWARD_SERVICE_OLD);
	}
	
	public static ArrayList<RtuCallForwardingInfo> parseGetCallForwardingSettings(String responseBody) throws RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {
		return parseGetCallForwardingSettings(responseBody, VOICE_MAIL_FORWARD_SERVICE);
	}
	
	/**
	 * Selects which voicemail service name the given version expects, for use with
	 * parseGetCallForwardingSettings(String, String).
	 */
	public static String getVmsString(RtuVersionInfo versionInfo){
		return versionInfo.useOldVmsString() ? VOICE_MAIL_FORWARD_SERVICE_OLD : VOICE_MAIL_FORWARD_SERVICE;
	}

	/**
	 * Builds one rule per AdditionalForwarding element in the root from RtuCommandParser, reading
	 * only the first match of each child tag and its first child's text; missing tags leave the
	 * no-arg defaults, entries of other services are skipped, and an empty list is returned when
	 * no such element exists.
	 */
	public static ArrayList<RtuCallForwardingInfo> parseGetCallForwardingSettings(String responseBody,String voiceMailForwardService) throws RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {						
		ArrayList<RtuCallForwardingInfo> callForwardingInfoList = new ArrayList<RtuCallForwardingInfo>();
		NodeList listOfAdditionalForwarding;
		Element root;
		NodeList nl;
		String state;
		boolean isEmptyString;
		RtuCommandParser parser = new RtuCommandParser(responseBody);
		root = parser.getElement();
		listOfAdditionalForwarding = root.getElementsByTagName(ADDITIONAL_FORWARDING);
		if(listOfAdditionalForwarding != null && listOfAdditionalForwarding.getLength() > 0){
			for (int i = 0; i < listOfAdditionalForwarding.getLength(); i++) {
				RtuLog.d("GetCallForwardings", "===========================================================");
				RtuLog.d("GetCallForwardings", "NEW CALL FORWARDING");
				RtuCallForwardingInfo callForwardingInfo = new RtuCallForwardingInfo();
				String serviceStringType = "";
				Element el = (Element) listOfAdditionalForwarding.item(i);

				nl = el.getElementsByTagName("guid"); // 1) guid (String) 
				if(nl != null && nl.getLength() > 0) {
					Element elem = (Element) nl.item(0);
					RtuLog.d("GetCallForwardings","GUID = "+ elem.getFirstChild().getNodeValue() );
					callForwardingInfo.setGuid(elem.getFirstChild().getNodeValue());
				}
				nl = el.getElementsByTagName("service");  // 1) service (String)
				if(nl != null && nl.getLength() > 0) {
					Element elem = (Element) nl.item(0);
					RtuLog.d("GetCallForwardings","SERVICE = "+ elem.getFirstChild().getNodeValue() );
					serviceStringType = elem.getFirstChild().getNodeValue() ;
				}
				// Filters out entries such as DoNotDisturb, then sets the type from which of the
				// two accepted service names matched.
				if(!serviceStringType.equals(FORWARD_SERVICE) && !serviceStringType.equals(voiceMailForwardService) ){
					continue;
				}else{
					if(serviceStringType.equals(FORWARD_SERVICE)){
						callForwardingInfo.setType(CallForwardingType.CALL_FORWARDING);
					}else if(serviceStringType.equals(voiceMailForwardService)){
						callForwardingInfo.setType(CallForwardingType.VOICE_MAIL_CALL_FORWARDING);
					}
				}
				nl = el.getElementsByTagName("priority");  // 1) priority (int)
				if(nl != null && nl.getLength() > 0) {
					Element elem = (Element) nl.item(0);
					RtuLog.d("GetCallForwardings","PRIORITY = "+ elem.getFirstChild().getNodeValue() );
					// The priority is stored as read, without the +100 the main constructor adds;
					// a non-numeric value throws NumberFormatException out of the parser.
					callForwardingInfo.setPriority(Integer.parseInt(elem.getFirstChild().getNodeValue()));
				}

				nl = el.getElementsByTagName("is_default");  // 1) is_default (bool)
				if(nl != null && nl.getLength() > 0) {
					Element elem = (Element) nl.item(0);
					RtuLog.d("GetCallForwardings","IS DEFAULT = "+ elem.getFirstChild().getNodeValue() );
					callForwardingInfo.setIsDefault(Utils.getBoolFromInt(Integer.parseInt(elem.getFirstChild().getNodeValue())));
				}

				nl = el.getElementsByTagName("enabled");  //  1) enabled (bool)
				if(nl != null && nl.getLength() > 0) {
					Element elem = (Element) nl.item(0);
					RtuLog.d("GetCallForwardings","IS ENABLED = "+ elem.getFirstChild().getNodeValue() );
					callForwardingInfo.setIsEnabled(Boolean.parseBoolean(elem.getFirstChild().getNodeValue()));
				}

				nl = el.getElementsByTagName("state");  //  1) state (String):  Unconditional, NoAnswer, Unreachable, Busy
				if(nl != null && nl.getLength() > 0) {
					Element elem = (Element) nl.item(0);
					state = elem.getFirstChild().getNodeValue();
					RtuLog.d("GetCallForwardings","STATE = "+ elem.getFirstChild().getNodeValue() );
					// Maps the server state string to a condition; an unrecognised string leaves
					// the condition unchanged, which is null for a freshly parsed entry.
					if(state.equals(UNCONDITIONAL)){
						callForwardingInfo.setCondition(CallForwardingCondition.AlWAYS);
					}else if(state.equals(BUSY_CONDITION)){
						callForwardingInfo.setCondition(CallForwardingCondition.BUSY);
					}else if(state.equals(NOANSWER_CONDITION)){
						callForwardingInfo.setCondition(CallForwardingCondition.UNANSWERED);
					}else if(state.equals(UNREACHABLE_CONDITION)){
						callForwardingInfo.setCondition(CallForwardingCondition.UNREACHABLE);
					}
				}

				nl = el.getElementsByTagName("forward");  //  1 forward (String)
				if(nl != null && nl.getLength() > 0) {
					Element elem = (Element) nl.item(0);
					RtuLog.d("GetCallForwardings","FORWARD = "+ elem.getFirstChild().getNodeValue() );
					isEmptyString = isEmptyStringFromResponse(elem.getFirstChild().getNodeValue());
					if(isEmptyString){
						callForwardingInfo.setToNumber("");
					}else{
						callForwardingInfo.setToNumber(elem.getFirstChild().getNodeValue());
					}
				}

				nl = el.getElementsByTagName("timeout");  //  2 timeout - Таймер неответа (String)
				if(nl != null && nl.getLength() > 0) {
					Element elem = (Element) nl.item(0);
					RtuLog.d("GetCallForwardings","TIMEOUT = "+ elem.getFirstChild().getNodeValue() );
					// Read for every condition that supplies it, not only for UNANSWERED, and
					// parsed with Integer.parseInt.
					callForwardingInfo.setUnansweredTimer(Integer.parseInt(elem.getFirstChild().getNodeValue()));
				}

				nl = el.getElementsByTagName("source");  //  2 source (String)
				if(nl != null && nl.getLength() > 0) {
					Element elem = (Element) nl.item(0);
					RtuLog.d("GetCallForwardings","SOURCE = "+ elem.getFirstChild().getNodeValue() );
					isEmptyString = isEmptyStringFromResponse(elem.getFirstChild().getNodeValue());
					if(isEmptyString){
						callForwardingInfo.setFromNumber("");
					}else{
						callForwardingInfo.setFromNumber(elem.getFirstChild().getNodeValue());
					}
				}

				el.getElementsByTagName("schedule"); // 2 schedule - Расписание
				// Refers to the same AdditionalForwarding element as el; getElementsByTagName
				// searches all descendants, so tags nested under schedule are still found.
				Element sheduleEl = (Element) listOfAdditionalForwarding.item(i);

				// time_enabled must be read before time_from and time_to, because their
				// blank-value defaults depend on this flag.
				NodeList shedulel = sheduleEl.getElementsByTagName("time_enabled"); // 3 time_enabled(bool)
				if(shedulel != null && shedulel.getLength() > 0) {
					Element elem = (Element) shedulel.item(0);
					RtuLog.d("GetCallForwardings","IS TIME ENABLED = "+ elem.getFirstChild().getNodeValue() );
					callForwardingInfo.setIsTimeEnabled(Boolean.parseBoolean(elem.getFirstChild().getNodeValue()));
				}

				shedulel = sheduleEl.getElementsByTagName("time_from"); // 3 time_from - Время начала преадресации/отклонения (String)  
				if(shedulel != null && shedulel.getLength() > 0) {
					Element elem = (Element) shedulel.item(0);
					RtuLog.d("GetCallForwardings","TIME FROM = "+ elem.getFirstChild().getNodeValue() );
					isEmptyString = isEmptyStringFromResponse(elem.getFirstChild().getNodeValue());
					// A blank start time becomes "00:00" only when the time limit is off; with the
					// limit on, the raw text goes to the setter and normalizeTime turns a value
					// with no colon into "".
					if(!callForwardingInfo.isTimeEnabled() && isEmptyString){
						callForwardingInfo.setFromTime("00:00" );
					}else{
						callForwardingInfo.setFromTime(elem.getFirstChild().getNodeValue());
					}
				}

				shedulel = sheduleEl.getElementsByTagName("time_to"); // 3 time_to - Время конца преадресации/отклонения (String)
				if(shedulel != null && shedulel.getLength() > 0) {
					Element elem = (Element) shedulel.item(0);
					RtuLog.d("GetCallForwardings","TIME TO = "+ elem.getFirstChild().getNodeValue() );
					isEmptyString = isEmptyStringFromResponse(elem.getFirstChild().getNodeValue());
					// Same rule as the start time, with "23:59" as the default end when the limit
					// is off.
					if(!callForwardingInfo.isTimeEnabled() && isEmptyString){
						callForwardingInfo.setToTime("23:59");
					}else{
						callForwardingInfo.setToTime(elem.getFirstChild().getNodeValue());
					}
				}


				shedulel = sheduleEl.getElementsByTagName("days_enabled"); // 3 days_enabled(bool)
				if(shedulel != null && shedulel.getLength() > 0) {
					Element elem = (Element) shedulel.item(0);
					RtuLog.d("GetCallForwardings","DAYS ENABLED = "+ elem.getFirstChild().getNodeValue() );
					// days_enabled must be parsed before the weekday tags, since a blank day
					// counts as selected only while the day limit is off.
					callForwardingInfo.setIsDaysEnabled(Boolean.parseBoolean(elem.getFirstChild().getNodeValue()));
				}

				// Accumulates the weekday bits: a day is added when its text is "true" in any
				// case, or when it is blank and the day limit is off; for example, a disabled
				// limit with all seven days blank gives 127, and an enabled limit with only Monday
				// "true" gives 1.
				int daysBitMask = 0;
				shedulel = sheduleEl.getElementsByTagName(MONDAY); // Понедельник (bool)
				if(shedulel != null && shedulel.getLength() > 0) {
					Element elem = (Element) shedulel.item(0);
					isEmptyString = isEmptyStringFromResponse(elem.getFirstChild().getNodeValue());
					if(Boolean.parseBoolean(elem.getFirstChild().getNodeValue())  || (!callForwardingInfo.isDaysEnabled() && isEmptyString))					  
					{
						daysBitMask += 1; // 00000001
					}
				}
				shedulel = sheduleEl.getElementsByTagName(TUESDAY);  // Вторник (bool)
				if(shedulel != null && shedulel.getLength() > 0) {
					Element elem = (Element) shedulel.item(0);
					isEmptyString = isEmptyStringFromResponse(elem.getFirstChild().getNodeValue());
					if(Boolean.parseBoolean(elem.getFirstChild().getNodeValue())  || (!callForwardingInfo.isDaysEnabled() && isEmptyString))					  
					{
						daysBitMask += 2; // 00000010
					}
				}
				shedulel = sheduleEl.getElementsByTagName(WEDNESDAY); // Среда (bool)
				if(shedulel != null && shedulel.getLength() > 0) {
					Element elem = (Element) shedulel.item(0);
					isEmptyString = isEmptyStringFromResponse(elem.getFirstChild().getNodeValue());
					if(Boolean.parseBoolean(elem.getFirstChild().getNodeValue())  || (!callForwardingInfo.isDaysEnabled() && isEmptyString))					  
					{
						daysBitMask += 4; // 00000100
					}
				}
				shedulel = sheduleEl.getElementsByTagName(THURSDAY); // Четверг (bool)
				if(shedulel != null && shedulel.getLength() > 0) {
					Element elem = (Element) shedulel.item(0);
					isEmptyString = isEmptyStringFromResponse(elem.getFirstChild().getNodeValue());
					if(Boolean.parseBoolean(elem.getFirstChild().getNodeValue())  || (!callForwardingInfo.isDaysEnabled() && isEmptyString))					  
					{
						daysBitMask += 8; // 00001000
					}
				}
				shedulel = sheduleEl.getElementsByTagName(FRIDAY);  // Пятница (bool)
				if(shedulel != null && shedulel.getLength() > 0) {
					Element elem = (Element) shedulel.item(0);
					isEmptyString = isEmptyStringFromResponse(elem.getFirstChild().getNodeValue());
					if(Boolean.parseBoolean(elem.getFirstChild().getNodeValue())  || (!callForwardingInfo.isDaysEnabled() && isEmptyString))					  
					{

						daysBitMask += 16; // 00010000
					}
				}
				shedulel = sheduleEl.getElementsByTagName(SATURDAY); // Суббота (bool)
				if(shedulel != null && shedulel.getLength() > 0) {
					Element elem = (Element) shedulel.item(0);
					isEmptyString = isEmptyStringFromResponse(elem.getFirstChild().getNodeValue());
					if(Boolean.parseBoolean(elem.getFirstChild().getNodeValue())  || (!callForwardingInfo.isDaysEnabled() && isEmptyString))					  
					{
						daysBitMask += 32; // 00100000
					}
				}
				shedulel = sheduleEl.getElementsByTagName(SUNDAY); // Воскресенье (bool)
				if(shedulel != null && shedulel.getLength() > 0) {
					Element elem = (Element) shedulel.item(0);
					isEmptyString = isEmptyStringFromResponse(elem.getFirstChild().getNodeValue());
					if(Boolean.parseBoolean(elem.getFirstChild().getNodeValue())  || (!callForwardingInfo.isDaysEnabled() && isEmptyString))					  
					{
						daysBitMask += 64; // 01000000
					}
				}
				RtuLog.d("GetCallForwardings","DAY BITMASK = "+daysBitMask);
				// The mask and the weekday set are set together from the same value to keep the
				// two representations in step.
				callForwardingInfo.setCallForwardingkDaysBitMask(daysBitMask);
				callForwardingInfo.setCallForwardingWeekDays(RtuCallForwardingInfo.createCallForwardingWeekDays(daysBitMask));
				callForwardingInfoList.add(callForwardingInfo);
			}
		}
		return callForwardingInfoList;
	}

	/**
	 * Returns false if the body cannot be parsed or any result element's text is not "true"; it
	 * returns true when every result is "true", including when there are no result elements at
	 * all.
	 */
	public static boolean parseCallForwardingBoolOperation(
			String responseBody,ArrayList<RtuCallForwardingInfo> callForwardingInfoList) {
		boolean success = false;
		Document document;
		try {
			document = Utils.createDocumentFromString(responseBody);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			return success;
		}

		NodeList resultatList = document.getElementsByTagName(RESULT);
		for (int i = 0; i < resultatList.getLength(); i++) {
			if(!Boolean.parseBoolean(resultatList.item(i).getTextContent())){
				return false;
			}				
		}
	
		return success = true;
	}
	public void setCallForwardingCondition(CallForwardingCondition condition){
		setCondition(condition);
	}
	public boolean isEnabled(){
		return mIsEnabled;
	}
	public String getGuid() {
		return mGuid;
	}
	public void setGuid(String guid) {
		this.mGuid = guid;
	}
	public int getCallForwardingkDaysBitMask() {
		return mCallForwardingkDaysBitMask;
	}
	public void setCallForwardingkDaysBitMask(int callForwardingkDaysBitMask) {
		this.mCallForwardingkDaysBitMask = callForwardingkDaysBitMask;
	}
	public CallForwardingCondition getCondition() {
		return mCondition;
	}
	public void setCondition(CallForwardingCondition condition) {
		this.mCondition = condition;
	}
	public boolean isDefault() {
		return mIsDefault;
	}
	public void setIsDefault(boolean isDefault) {
		this.mIsDefault = isDefault;
	}
	public int getPriority() {
		return mPriority;
	}
	public void setPriority(int priority) {
		this.mPriority = priority;
	}
	/**
	 * Normalizes on read as well as on write; normalizing an already normalized value such as
	 * "9:05" returns it unchanged.
	 */
	public String getFromTime() {
		return normalizeTime(mFromTime);
	}
	public void setFromTime(String fromTime) {
		fromTime = normalizeTime(fromTime);
		this.mFromTime = fromTime;
	}
	public String getToTime() {
		return normalizeTime(mToTime);
	}
	public void setToTime(String toTime) {
		toTime = normalizeTime(toTime);
		this.mToTime = toTime;
	}
	public String getToNumber() {
		return mToNumber;
	}
	public void setToNumber(String toNumber) {
		this.mToNumber = toNumber;
	}
	public String getFromNumber() {
		return mFromNumber;
	}
	/**
	 * The ".*" pattern written by the template is replaced by a hint string resource; any other
	 * value, including null, is returned as is.
	 */
	public String getFromNumberHumanRedable(Context context){
		if(".*".equals(mFromNumber)){
			return context.getResources().getString(R.string.call_forwarding_call_from_number_hint);
		}else{
			return mFromNumber;
		}
	}
	public void setFromNumber(String fromNumber) {
		this.mFromNumber = fromNumber;
	}
	public boolean isDaysEnabled() {
		return mIsDaysEnabled;
	}
	public void setIsDaysEnabled(boolean isDaysEnabled) {
		this.mIsDaysEnabled = isDaysEnabled;
	}
	public boolean isTimeEnabled() {
		return mIsTimeEnabled;
	}
	public void setIsTimeEnabled(boolean isTimeEnabled) {
		this.mIsTimeEnabled = isTimeEnabled;
	}
	public boolean isSync() {
		return mIsSync;
	}
	public void setIsSync(boolean isSync) {
		this.mIsSync = isSync;
	}
	public boolean isIsEnabled() {
		return mIsEnabled;
	}
	public void setIsEnabled(boolean isEnabled) {
		this.mIsEnabled = isEnabled;
	}
	public int getUnansweredTimer() {
		return mUnansweredTimer;
	}
	public void setUnansweredTimer(int nUnansweredTimer) {
		this.mUnansweredTimer = nUnansweredTimer;
	}
	public EnumSet<CallForwardingWeekDays> getCallForwardingWeekDays() {
		return mCallForwardingWeekDays;
	}
	public void setCallForwardingWeekDays(
			EnumSet<CallForwardingWeekDays> callForwardingWeekDays) {
		this.mCallForwardingWeekDays = callForwardingWeekDays;
	}

	/**
	 * Rebuilds instances through the private Parcel constructor so a rule can be passed between
	 * Android components.
	 */
	public static final Parcelable.Creator<RtuCallForwardingInfo> CREATOR = new Parcelable.Creator<RtuCallForwardingInfo>() {
		public RtuCallForwardingInfo createFromParcel(Parcel in) {
			return new RtuCallForwardingInfo(in);
		}

		public RtuCallForwardingInfo[] newArray(int size) {
			return new RtuCallForwardingInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
	/**
	 * Reads fields in exactly the order writeToParcel writes them; -1 restores a null condition or
	 * type, and any other int is used as an ordinal into values().
	 */
	private RtuCallForwardingInfo(Parcel in) {				
		mCallForwardingWeekDays = (EnumSet<RtuCallForwardingInfo.CallForwardingWeekDays>) in.readSerializable();
		mCallForwardingkDaysBitMask = in.readInt();
		int tmpMCondition = in.readInt();
		mCondition = tmpMCondition == -1 ? null : CallForwardingCondition.values()[tmpMCondition];
		int tmpMType = in.readInt();
		mType = tmpMType == -1 ? null : CallForwardingType.values()[tmpMType];
		mGuid = in.readString();
		mIsEnabled =  in.readByte() != 0;
		mFromTime = in.readString();
		mToTime = in.readString();
		mIsTimeEnabled = in.readByte() != 0;
		mIsDaysEnabled = in.readByte() != 0;
		mFromNumber =  in.readString();
		mToNumber = in.readString();	
		mUnansweredTimer = in.readInt();	
		mPriority = in.readInt();
		mIsSync = in.readByte() != 0;
		mIsDefault = in.readByte() != 0;
	}
	/**
	 * Stores enums as ordinals, with -1 for null, booleans as single bytes 1 or 0, and the weekday
	 * set as a Serializable; adding a field requires the same position in both this method and the
	 * Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {	
		out.writeSerializable(mCallForwardingWeekDays);
		out.writeInt(mCallForwardingkDaysBitMask);
		out.writeInt(mCondition == null ? -1 : mCondition.ordinal());
		out.writeInt(mType != null ? mType.ordinal() : -1);
		out.writeString(mGuid);
		out.writeByte((byte) (mIsEnabled ? 1 : 0));
		out.writeString(mFromTime);                  
		out.writeString(mToTime);          
		out.writeByte((byte) (mIsTimeEnabled ? 1 : 0));
		out.writeByte((byte) (mIsDaysEnabled ? 1 : 0));
		out.writeString(mFromNumber);                 
		out.writeString(mToNumber);	
		out.writeInt(mUnansweredTimer);	
		out.writeInt(mPriority);	
		out.writeByte((byte) (mIsSync ? 1 : 0));
		out.writeByte((byte) (mIsDefault ? 1 : 0));

	}

	/**
	 * Returns "" for null, empty or colon-less input; otherwise it keeps the first two
	 * colon-separated parts as integers, drops the hour's leading zero and pads minutes to two
	 * digits, so "09:05" becomes "9:05", "7:3" becomes "7:03" and "23:59:00" becomes "23:59".
	 */
	public static String normalizeTime(String nTime){
		if(TextUtils.isEmpty(nTime)){
			return "";
		}
		if(nTime.contains(":")){
			String[] splited = nTime.split("[:]");
			// Integer.valueOf throws NumberFormatException on non-digit parts, and input such as
			// "12:" splits into one part, so reading splited[1] throws
			// ArrayIndexOutOfBoundsException.
			int hours = Integer.valueOf(splited[0]); 
			int minutes = Integer.valueOf(splited[1]); 
			String minutesString;
			// Minutes from 0 to 9 divide by 10 to 0 and get a leading zero; 10 and above are used
			// as is.
			if((minutes / 10) == 0 ){
				minutesString = "0" +String.valueOf(minutes);
			}else{
				minutesString = String.valueOf(minutes);
			}
			return String.valueOf(hours)+':'+minutesString;	
		}else{
			return "";
		}
	}

}
