/*
 * Downloads the contact list from the RTU server and returns it as a list of RtuContactInfo in the
 * response intent. processTask builds an authorized getContactList2 request, posts it as UTF-8 XML
 * and hands the body to parseResponse. The mapper registered in the constructor for the command
 * element then walks its group and contact children. Each contact is stored once per guid and
 * collects every group it appears in. HTTP statuses other than 200 and any exception become
 * application-layer errors.
 */
package ru.beldavo.rtuprototype.connection.rtu.task;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.XmlParser;
import ru.beldavo.rtuprototype.common.XmlUtils;
import ru.beldavo.rtuprototype.connection.generic.CommonApiRequests;
import ru.beldavo.rtuprototype.connection.rtu.RtuApiRequests;
import ru.beldavo.rtuprototype.connection.rtu.RtuTask;
import ru.beldavo.rtuprototype.core.api.ApiService;
import ru.beldavo.rtuprototype.rtuconnection.RtuClientConnection;
import ru.beldavo.rtuprototype.rtuconnection.RtuContactInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuGroupInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuRequestBuilder;

public class GetContacts2Task extends RtuTask {

	public static final String TAG_CONTACT = "contact";
	public static final String TAG_GROUP = "group";
	public static final String TAG_LAST_TIME = "last_time";

	public GetContacts2Task(Context context, Intent request) {
		super(context, request);
		// The mapper reads the result list from the intent it is given and writes it back, so
		// contacts from several command elements end up in one list. If the command has no nested
		// group element, the intent is left unchanged.
		mParser.getRegistry().register("command", new XmlParser.XmlMapper<Intent>(2, "command") {
			@Override
			public void map(XmlPullParser parser, Intent intent) throws XmlPullParserException, IOException {
				if(XmlUtils.xmlDrainToNested(parser, TAG_GROUP)) {

					String[] NextGroup = {TAG_GROUP};
					String[] NextContact = {TAG_CONTACT};

					ArrayList<RtuContactInfo> contacts = intent.getParcelableArrayListExtra(RtuApiRequests.RESULT_GET_CONTACTS2_CONTACTS);
					if(contacts == null) {
						contacts = new ArrayList<RtuContactInfo>();
					}

					// The first pass uses the group the parser was moved to above; each later pass
					// moves to the next sibling group, and the loop ends when there is none.
					for(boolean doNextGroup = true; doNextGroup; doNextGroup = XmlUtils.xmlDrainToNext(parser, NextGroup)) {

						String guid = null;
						String name = null;
						String type = null;
						// Attribute names match case-insensitively; unknown ones are skipped and
						// absent ones leave the value null.
						int n = parser.getAttributeCount();
						for(int i = 0; i < n; ++i) {
							String attribute = parser.getAttributeName(i);
							String value = parser.getAttributeValue(i);
							if("guid".equalsIgnoreCase(attribute)) {
								guid = value;
							} else if("name".equalsIgnoreCase(attribute)) {
								name = value;
							} else if("type".equalsIgnoreCase(attribute)) {
								type = value;
							} else if("deleted".equalsIgnoreCase(attribute)) {
								;
							} // TODO: manage 'deleted' attribute
						}

						RtuGroupInfo group = new RtuGroupInfo();
						group.guid = guid;
						group.name = name;
						group.type = type;

						Log.d(GetContacts2Task.class.getSimpleName(), "Process group " + group);

						// Starts at the first contact inside the group, so an empty group runs no
						// contact pass and only the step out below is done.
						for(boolean doNextContact = XmlUtils.xmlDrainToNested(parser, NextContact); doNextContact; doNextContact
								= XmlUtils.xmlDrainToNext(parser, NextContact)) {

							String conGuid = null;
							String conName = null;
							String conNumber = null;
							String conJID = null;
							String conEmail = null;
							String conChangeTime = null;
							n = parser.getAttributeCount();
							for(int i = 0; i < n; ++i) {
								String attribute = parser.getAttributeName(i);
								String value = parser.getAttributeValue(i);
								if("guid".equalsIgnoreCase(attribute)) {
									conGuid = value;
								} else if("name".equalsIgnoreCase(attribute)) {
									conName = value;
								} else if("number".equalsIgnoreCase(attribute)) {
									conNumber = value;
								} else if("jid".equalsIgnoreCase(attribute)) {
									conJID = value;
								} else if("email".equalsIgnoreCase(attribute)) {
									conEmail = value;
								} else if("rc_change_time".equalsIgnoreCase(attribute)) {
									conChangeTime = value;
								}
							}

							// A contact seen before gets only this group added and keeps the
							// fields from its first occurrence: guid A under groups G1 then G2
							// yields one entry with groups G1 and G2.
							boolean found = false;
							for(RtuContactInfo c: contacts) {
								if(c.guid.equals(conGuid)) {
									found = true;
									c.groups.add(group);
									RtuLog.d("contacts", "Update contact " + c);
									break;
								}
							}

							if(! found) {
								RtuContactInfo c = new RtuContactInfo();
								c.guid = conGuid;
								c.name = conName;
								c.number = conNumber;
								c.jid = conJID;
								c.email = conEmail;
								try {
									// A missing or non-numeric rc_change_time throws
									// NumberFormatException, which is logged, and the contact is
									// still added with changeTime as constructed.
									c.changeTime = Long.parseLong(conChangeTime);
								} catch (NumberFormatException e) {
									RtuLog.e("weird contact change time (guid=" + conGuid + ", rc_change_time=" + conChangeTime + ")", e);
								}
								c.groups.add(group);
								contacts.add(c);

								RtuLog.d("contacts", "Create contact " + c);
							}

							// step out from group:contact:{contactName/Number}
							parser.next();
							parser.next();
						}

						// step out from group
						parser.next();
					}

					intent.putParcelableArrayListExtra(RtuApiRequests.RESULT_GET_CONTACTS2_CONTACTS, contacts);

					RtuLog.d("Contacts: " + contacts);
				}
			}
		});
	}

	/**
	 * Both hooks are empty overrides, so nothing runs before or after this task at these points.
	 */
	@Override
	public void beforeTaskStart(ApiService.ServiceData serviceData) {
	}

	@Override
	public void afterTaskFinish(ApiService.ServiceData serviceData) {
	}

	@Override
	protected void processTask() throws Exception {
		Intent request = getRequest();
		Intent response = getResponse();

		response.setAction(RtuApiRequests.RESPONSE_GET_CONTACTS2);
		// An empty list is set first so the response holds a list even if parsing adds nothing.
		response.putParcelableArrayListExtra(RtuApiRequests.RESULT_GET_CONTACTS2_CONTACTS, new ArrayList<RtuContactInfo>());

		String serverAddress = request.getStringExtra(RtuApiRequests.PARAM_COMMON_RTU_SERVER_ADDRESS);
		String url = RtuClientConnection.getRtuApiUrl(serverAddress);

		String domain = getVendorAccount().getRtuDomain();
		RtuRequestBuilder rb = RtuRequestBuilder.makeRequest();
		// A null domain is sent as an empty string, and a missing timestamp extra as 0.
		String body = rb.authorize(getVendorAccount().getRtuLogin(), getVendorAccount().getRtuPassword(), domain == null ? "" : domain)
            .getContactList2(request.getLongExtra(RtuApiRequests.PARAM_GET_CONTACTS2_TIMESTAMP, 0))
						.end().build();

		try {
			HttpPost req = new HttpPost(URI.create(url));
			StringEntity entity = new StringEntity(body, "UTF-8");
			entity.setContentType("xml");
			req.setEntity(entity);
			HttpResponse res = executeHttpRequest(req);
			int httpStatus = res.getStatusLine().getStatusCode();
			// A non-200 status is reported with the status as the code, e.g. 404 becomes "404",
			// and the body is not read.
			if(httpStatus != 200) {
				setErrorResponse(CommonApiRequests.ERROR_LAYER_APPLICATION, String.valueOf(httpStatus), null);
			} else {
				InputStream inStream = res.getEntity().getContent();
				try {
					parseResponse(inStream);
				} finally {
					// The stream is closed even if parseResponse throws, and the outer catch
					// reports the error. A close failure is only logged.
					try { inStream.close(); } catch(IOException e) { RtuLog.e("can't close stream", e); }
				}
			}
		} catch(Exception e) {
			// Any exception, including one thrown while parsing, is reported on the application
			// layer with code "500" and its message.
			RtuLog.e("Exception while obtaining a balance", e);
			setErrorResponse(CommonApiRequests.ERROR_LAYER_APPLICATION, "500", e.getMessage());
		}
	}
}
