package com.dalvato.sync.client.engine.engineclient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The sync account's login and password, as the engine sends them.
 */
public class BUserInfos extends BPersistentObject {
	private static final String OBJECT_ID = "userinfos";

	private String mLogin;
	private String mPassword;

	public BUserInfos(Object a_Context) {
		super(a_Context);
	}

	public String getLogin() {
		return mLogin;
	}

	public void setLogin(String a_Login) {
		if (a_Login == null ? mLogin != null : !a_Login.equals(mLogin)) {
			_hasChanged = true;
		}
		mLogin = a_Login;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String a_Password) {
		if (a_Password == null ? mPassword != null : !a_Password.equals(mPassword)) {
			_hasChanged = true;
		}
		mPassword = a_Password;
	}

	public boolean isValidLogin() {
		return (mLogin != null) && (mLogin.length() > 0);
	}

	public boolean isValidPassword() {
		return (mPassword != null) && (mPassword.length() > 0);
	}

	@Override
	public String getObjectId() {
		return OBJECT_ID;
	}

	@Override
	public void readInfosFromInputStream(DataInputStream a_In) throws IOException {
		mLogin = a_In.readUTF();
		mPassword = a_In.readUTF();
	}

	@Override
	public void writeInfosToOutputStream(DataOutputStream a_Out) throws IOException {
		a_Out.writeUTF(mLogin == null ? "" : mLogin);
		a_Out.writeUTF(mPassword == null ? "" : mPassword);
	}

	@Override
	public void setDefaultValues() {
		mLogin = null;
		mPassword = null;
	}
}
