/*
 * Collects one support request's form fields and files for AppSupportClient.submitRequest, which
 * reads the two package-private collections directly. Each with method stores one named field and
 * returns this, so calls chain; addAttachmentFile returns nothing and ends a chain.
 */
package com.welronix.pbachallenge.support;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A support ticket for AppSupportClient: the requester's email, the form fields and the device
 * details, each set through a with method, and the files attached to it.
 */
public class AppSupportSubmitRequest {
	/**
	 * LinkedHashMap keeps insertion order, so the client writes email first and the rest in the
	 * order they were first set; setting a key again replaces its value without moving it. Null
	 * values are stored here but skipped when the form is written.
	 */
	final Map<String, String> fields = new LinkedHashMap<>();
	/**
	 * The client reads each file whole into memory only while uploading, so a file missing by then
	 * fails the upload with an IOException.
	 */
	final List<File> attachments = new ArrayList<>();

	public AppSupportSubmitRequest(String email) {
		fields.put("email", email);
	}

	private AppSupportSubmitRequest with(String key, String value) {
		fields.put(key, value);
		return this;
	}

	public AppSupportSubmitRequest withName(String name) {
		return with("name", name);
	}

	public AppSupportSubmitRequest withMessage(String message) {
		return with("message", message);
	}

	public AppSupportSubmitRequest withSubject(String subject) {
		return with("subject", subject);
	}

	public AppSupportSubmitRequest withAppVersion(String appVersion) {
		return with("appVersion", appVersion);
	}

	public AppSupportSubmitRequest withDevice(String device) {
		return with("device", device);
	}

	public AppSupportSubmitRequest withOsVersion(String osVersion) {
		return with("osVersion", osVersion);
	}

	public AppSupportSubmitRequest withSauronID(String sauronID) {
		return with("sauronID", sauronID);
	}

	public AppSupportSubmitRequest withAndroidID(String androidID) {
		return with("androidID", androidID);
	}

	public AppSupportSubmitRequest withAndroidAdID(String androidAdID) {
		return with("androidAdID", androidAdID);
	}

	public AppSupportSubmitRequest withRemoteRevision(String remoteRevision) {
		return with("remoteRevision", remoteRevision);
	}

	public AppSupportSubmitRequest withConcreteDeviceID(String concreteDeviceID) {
		return with("concreteDeviceID", concreteDeviceID);
	}

	public AppSupportSubmitRequest withConcreteGlobalID(String concreteGlobalID) {
		return with("concreteGlobalID", concreteGlobalID);
	}

	public AppSupportSubmitRequest withAuthID(String authID) {
		return with("authID", authID);
	}

	/**
	 * Attachments are sent in the order they were added.
	 */
	public void addAttachmentFile(File file) {
		attachments.add(file);
	}
}
