/*
 * Each constant pairs a lowercase store name with its own openStore(String), which passes a store
 * link built from the app ID to ConcreteApplication.gotoURL. GENERIC, FUHU, HATCH and APPLE have
 * empty bodies, so calling openStore on them has no effect. The no-argument openStore supplies the
 * running component's package name as that ID.
 */
package com.welronix.system.analytics.concrete;

import com.welronix.system.ConcreteApplication;

/**
 * <p>
 * This enumerator specifies the store you are currently installed from.
 * </p> 
 */
public enum AppStore {

	GOOGLE("google") {
		@Override
		public void openStore(String appID) {
			ConcreteApplication.getConcreteApplication().gotoURL("market://details?id=" + appID);
		}
	},
	AMAZON("amazon") {
		@Override
		public void openStore(String appID) {
			ConcreteApplication.getConcreteApplication().gotoURL("http://www.amazon.com/gp/mas/dl/android?p=" + appID);
		}
	},
	GENERIC("generic") {
		@Override
		public void openStore(String appID) {
		}
	},
	FUHU("fuhu") {
		@Override
		public void openStore(String appID) {
		}
	},
	HATCH("hatch") {
		@Override
		public void openStore(String appID) {
		}
	},
	SAMSUNG("samsung") {
		@Override
		public void openStore(String appID) {
			ConcreteApplication.getConcreteApplication().gotoURL("samsungapps://ProductDetail/" + appID);
		}
	},
	DT("dt") {
		@Override
		public void openStore(String appID) {
			ConcreteApplication.getConcreteApplication().gotoURL("market://details?id=" + appID);
		}
	},
	APPLE("apple") {
		@Override
		public void openStore(String appID) {
		}
	};
	
	
	private final String name;
	
	private AppStore(String name) {
		this.name = name;
	}
	
	public String getStoreName() {
		return name;
	}
	
	public void openStore() {
        String appID = ConcreteApplication.getConcreteApplication().getComponentPackageName();
		openStore(appID);
	}
	
	public abstract void openStore(String appID);
}
