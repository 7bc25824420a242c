/*
 * Copies contacts from the device contact store into the account held in mContactAccount, working
 * through the BImportAbstract base class. startQuery must run first: it picks a query from the
 * starting person id, the import filter and the stored accounts, and leaves the result in mCursor.
 * invokeImport then walks that cursor. For each contact not already present, it chooses a source
 * account, gathers name, photo and birthday values, and adds the contact only if it has a usable
 * name. It then copies the remaining fields onto the new raw contact. The per-contact flag
 * mbContactImportted is shared between invokeImport and setCoreValues, and invokeImport always
 * closes and clears mCursor when it finishes.
 */
package com.dalvato.contact;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.account.ContactAccountParserConfig;
import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.service.devices.AndroidDeviceFactory;
import com.dalvato.service.devices.BHtcSenseDevice;
import com.dalvato.service.impl.ContactImportManager;
import com.dalvato.tools.BImportAbstract;

public class ContactImport extends BImportAbstract {

	/**
	 * Prefixed to every log message; all messages use the "PHONEBOOK" tag and are written only
	 * when AppConfig.DEBUG is set.
	 */
	private static final String TAG = "ContactImport" + " - ";

	/**
	 * field account associated to contact
	 */
	protected ContactAccount mContactAccount = null;

	/**
	 * field contactFilter if we want to import a particular group of contact
	 */
	private int mImportFilter = ContactAccess.FILTER_GROUP_ALL;

	/**
	 * field importLimit if we want to limit the number of contact importing
	 */
	private int mImportLimit = -1;

	/**
	 * field bRemoveDatabase
	 */
	private boolean mbRemoveDatabase = true;

	/**
	 * field iFromPersonId set if we want to import starting from one contact
	 */
	private long miFromPersonId = -1;

	/**
	 * account filter configuration
	 */
	private ContactAccountParserConfig mAccountParserConfig = null;

	/**
	 * account filter for excluded accounts
	 */
	private ContactAccountParserConfig mExcludedAccountParserConfig = null;

	/**
	 * Per-contact decision to add the contact, reset for each cursor row. A non-empty nickname, a
	 * valid name field in setCoreValues or a valid display-name fallback sets it; a name field
	 * without a usable name clears it, so whichever field is seen last wins.
	 */
	private boolean mbContactImportted = false;

	/**
	 * ContactImport Constructor
	 * 
	 * @param a_Context
	 *            context application
	 * @param a_Contactmanager
	 *            the contact manager notify listener when progress event
	 * @param a_ContactAccount
	 *            The account where the group is located on the phone
	 * @param a_ImportFilter
	 *            contact filter
	 */
	public ContactImport(final Context a_Context, ContactImportManager a_Contactmanager,
			final ContactAccount a_ContactAccount, final int a_ImportFilter) {
		// mContext, used just below, is not declared in this class, so the base constructor has to
		// run before the parser configs are loaded.
		super(a_Context, a_Contactmanager);

		mImportFilter = a_ImportFilter;
		mContactAccount = a_ContactAccount;
		// -1 stays until setImportLimit is called; the value is passed unchanged to the queries
		// that take a limit.
		mImportLimit = -1;

		// The two configs are read only in invokeImport, on an HTC Sense device when importing
		// from a person id, to skip excluded accounts when choosing the source account.
		mAccountParserConfig = new ContactAccountParserConfig();
		mAccountParserConfig.loadAndParse(mContext);

		mExcludedAccountParserConfig = new ContactAccountParserConfig();
		mExcludedAccountParserConfig.loadAndParse(mContext, R.xml.excluded_account);
	}

	/**
	 * set the person id from which the contacts are imported
	 * 
	 * @param a_id
	 *            the contact id
	 */
	public void setFromPersonId(final long a_id) {
		// Any value other than -1 makes startQuery query from that contact and stops invokeImport
		// from deleting existing contacts; set it before startQuery.
		miFromPersonId = a_id;
	}

	/**
	 * set the group (source) where to retreive contact
	 * 
	 * @param a_ImportFilter
	 */
	public void setImportFilter(final int a_ImportFilter) {
		// startQuery may still replace this value: with the stored filter when a person id is set,
		// with FILTER_GROUP_MY_CONTACTS for the most-frequently-used group, or with
		// FILTER_GROUP_ALL when the group is empty.
		mImportFilter = a_ImportFilter;
	}

	/**
	 * called to limit the number of contact importing
	 * 
	 * @param a_ImportLimit
	 *            number of contact to import
	 */
	public void setImportLimit(final int a_ImportLimit) {
		// Only the queries made without a starting person id receive this limit; the from-contact
		// queries ignore it.
		mImportLimit = a_ImportLimit;
	}

	/**
	 * set whether the existing contacts are deleted before importing
	 */
	public void setRemoveDatabase(final boolean a_bRemoveDatabase) {
		// Deletion happens only when no starting person id is set and the cursor has at least one
		// row.
		mbRemoveDatabase = a_bRemoveDatabase;
	}

	/** {@inheritDoc} */
	@Override
	public boolean startQuery() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "startQuery()");
		}

		try {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", "query ContactList");
			}

			if (miFromPersonId != -1) {
				// A filter stored by an earlier run takes precedence over the one given to the
				// constructor; -1 means nothing is stored.
				final int filter = getContactImportFilter(mContext);
				if (filter != -1) {
					mImportFilter = filter;
				}

				if (mImportFilter != ContactAccess.FILTER_GROUP_ALL) {
					// When the starting contact cannot be resolved, the method returns false and
					// mCursor is left as it was.
					ContactHandle oContactHandle = ContactAccessFactory.create(mContext, -1, miFromPersonId);
					if (AppConfig.DEBUG) {
						Log.i("PHONEBOOK", TAG + "IMPORT CONTACT: " + "import only 'my contacts' from contact id=" + oContactHandle.ContactId);
					}
					if ((oContactHandle.isEmpty()) || (oContactHandle.ContactId <= 0)) {
						if (AppConfig.DEBUG) {
							Log.d("PHONEBOOK", TAG + "IMPORT CONTACT: invalid contacthandle for miFromPersonId " + miFromPersonId);
						}
						return false;
					}

					// The query pairs FILTER_GROUP_FROM_CONTACT with the chosen group, and the
					// contact id is its single argument; sort order 3 is used by every query
					// except the most-frequently-used one.
					int[] trData = new int[] {
						ContactAccess.FILTER_GROUP_FROM_CONTACT,
						mImportFilter };
					String[] valArgs = new String[1];
					valArgs[0] = String.valueOf(oContactHandle.ContactId);
				
					final int iSortOrder = 3;
					mCursor = getContactAccess().queryContactList(	trData,
																	valArgs,
																	iSortOrder);
				} else {
					ContactHandle oContactHandle = ContactAccessFactory.create(mContext, -1, miFromPersonId);
					if (AppConfig.DEBUG) {
						Log.i("PHONEBOOK", TAG + "IMPORT CONTACT: " + "import all contacts from contact id=" + oContactHandle.ContactId);
					}
					if ((oContactHandle.isEmpty()) || (oContactHandle.ContactId <= 0)) {
						if (AppConfig.DEBUG) {
							Log.d("PHONEBOOK", TAG + "IMPORT CONTACT: invalid contacthandle for miFromPersonId " + miFromPersonId);
						}
						return false;
					}

					// With FILTER_GROUP_ALL, only the from-contact filter is applied, again with
					// the contact id as its argument.
					int[] trData = new int[] {
							ContactAccess.FILTER_GROUP_FROM_CONTACT };
					String[] valArgs = new String[1];
					valArgs[0] = String.valueOf(oContactHandle.ContactId);

					final int iSortOrder = 3;
					mCursor = getContactAccess().queryContactList(	trData,
																	valArgs,
																	iSortOrder);
				}

			} else {
				if (mImportFilter != ContactAccess.FILTER_GROUP_ALL) {
					if (AppConfig.DEBUG) {
						Log.i("PHONEBOOK", TAG + "IMPORT CONTACT: " + "import only 'my contacts'");
					}
					int iSortOrder = 3;
					String[] valArgs = null;
					// FILTER_GROUP_STARRED gets a single "0" argument.
					// FILTER_GROUP_MOST_FREQUENTLY_USED switches to sort order 1 and is rewritten
					// in the field to FILTER_GROUP_MY_CONTACTS. Any other group is queried with no
					// arguments.
					switch (mImportFilter) {
						case ContactAccess.FILTER_GROUP_STARRED:
							valArgs = new String[1];
							valArgs[0] = "0";
							break;
						case ContactAccess.FILTER_GROUP_MOST_FREQUENTLY_USED:
							iSortOrder = 1;
							mImportFilter = ContactAccess.FILTER_GROUP_MY_CONTACTS;
							break;
					}
					mCursor = getContactAccess().queryContactList(new int[] {
																		mImportFilter },
																	valArgs,
																	iSortOrder,
																	mImportLimit);

					// If the group query returns null or no rows, the filter falls back to
					// FILTER_GROUP_ALL and is saved with setContactImportFilter. A later
					// from-person run then reads -1-free FILTER_GROUP_ALL from
					// getContactImportFilter and imports without a group.
					if ((mCursor == null) || (mCursor != null && mCursor.getCount() == 0)) {
						// no contact matches the filter: import all contacts
						if (AppConfig.DEBUG) {
							Log.i("PHONEBOOK", TAG + "IMPORT CONTACT: " + "no 'my contacts' => import all contacts");
						}
						mImportFilter = ContactAccess.FILTER_GROUP_ALL;
						setContactImportFilter(mContext, mImportFilter);
						if (mCursor != null) {
							mCursor.close();
						}
						mCursor = getContactAccess().queryContactList(null, 3, mImportLimit);
					}
				} else {
					if (AppConfig.DEBUG) {
						Log.i("PHONEBOOK", TAG + "IMPORT CONTACT: " + "import all contacts by Accounts");
					}
					// When no stored account is found, or every entry is null, no query is made.
					// mCursor stays as it was, the method still returns true, and invokeImport
					// ends at once if mCursor is null.
					final ContactAccount[] validAccounts = ContactAccountFactory.deserialize(mContext);
					if (validAccounts == null || validAccounts.length == 0) {
						if (AppConfig.DEBUG) {
							Log.i("PHONEBOOK", TAG + "NO CONTACT ACCOUNT");
						}
					} else {
						boolean contactAccountsEmpty = true;
						for (ContactAccount account : validAccounts) {
							if (account != null) {
								if (AppConfig.DEBUG) {
									Log.i("PHONEBOOK", TAG + "CONTACT ACCOUNT : " + account.name);
								}
								contactAccountsEmpty = false;
							}
						}

						if (contactAccountsEmpty) {
							if (AppConfig.DEBUG) {
								Log.i("PHONEBOOK", TAG + "NO CONTACT ACCOUNT");
							}
						} else {
							mCursor = getContactAccess().queryContactList(	validAccounts,
																			null,
																			3,
																			mImportLimit);
						}
					}
				}
			}

		} catch (Exception e) {
			// Any exception from the queries makes startQuery report failure.
			if (AppConfig.DEBUG) {
				Log.e("PHONEBOOK", "ContactExtraImport.open ", e);
			}
			return false;
		}
		// True is also returned when the account branch built no cursor.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void invokeImport() throws InterruptedException {

		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "invokeImport()");
		}

		// mCanceled is tested only after each contact, so a cancel takes effect at the next row
		// and never mid-contact.
		mCanceled = false;
		miItemCountTreated = 0;

		// Without a cursor there is nothing to walk; the end is signalled straight away.
		if (mCursor == null) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "invokeImport invalid cursor");
			}
			sendEnd();
			
		} else if ((null == mContactAccount) || (mContactAccount.isEmpty())) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "invokeImport invalid mAccountName");
			}
			// An empty target account also ends the import, but the open cursor must be closed
			// here because the finally block below is not reached.
			sendEnd();
			mCursor.close();
			mCursor = null;
		} else {
			// Stays true for the whole walk and is cleared in the finally block, whether the walk
			// ends normally, by cancel or by InterruptedException.
			mImportInvoked = true;
			try {
			// With an empty cursor nothing is deleted or imported; the finally block still closes
			// it.
			if (mCursor.moveToFirst()) {
				if ((miFromPersonId == -1) && mbRemoveDatabase) {
					deleteOldContact();
				}

				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + "invokeImport nb max contact to migrate " + mCursor.getCount());
				}
				
				Thread.sleep(500);
				// A single helper is reused, and its account is reloaded for every contact.
				ContactAccount oAccountHelper = ContactAccountFactory.createEmpty(mContext);
				do {
					String nickname = null;
					ContactAccess.ContactField oContactField = null;
					mbContactImportted = false;

					// Progress is reported once per row before any check, so skipped and existing
					// contacts are counted too.
					sendProgress(1);
					// Column 0 of the cursor holds the source contact id.
					long ContactId = mCursor.getLong(0);
					if (AppConfig.DEBUG) {
						Log.d("PHONEBOOK", TAG + "invokeImport ContactId " + ContactId);
					}

					// verify si le contact existe deja ou non
					ContactHandle oContactHandleToCheck = null;
					oContactHandleToCheck = ContactAccessFactory.create(mContext, ContactId);
					// Contacts that already exist are skipped, with only a warning in debug
					// builds.
					boolean lbExisted = getContactAccess().isContactExist(oContactHandleToCheck);

					if (!lbExisted) {
						ContactHandle oContactHandle = null;
						ContactHandle theContactHandle = ContactAccessFactory.create(ContactId);

						boolean canLoadEmptyAccount = true;
						// Only when importing from a person id on an HTC Sense device are the
						// configured and excluded accounts consulted; otherwise the first valid
						// account is taken.
						if ((miFromPersonId != -1) && isHtcSense()) {
							canLoadEmptyAccount = false;
						}

						if (canLoadEmptyAccount) {
							oAccountHelper.loadFirstValidAccount(theContactHandle);
						} else {
							oAccountHelper.loadFirstValidAccountAndIgnoreAccounts(theContactHandle, mAccountParserConfig,
																					mExcludedAccountParserConfig);
						}

						if (AppConfig.DEBUG) {
							Log.d("PHONEBOOK", TAG + "invokeImport account found" + ", name " + oAccountHelper.name + " type "
									+ oAccountHelper.type);
						}

						// An empty account after exclusion means the contact belongs only to
						// excluded accounts, so it is skipped.
						if (!canLoadEmptyAccount && oAccountHelper.isEmpty()) {
							// the contact only belongs to excluded accounts
							if (AppConfig.DEBUG) { 
								Log.e("PHONEBOOK", TAG + "invokeImport account is excluded"); 
							}
						} else {
							oContactHandle = ContactAccessFactory.create(mContext, ContactId, oAccountHelper);
							if (!oContactHandle.isEmpty()) {
								// read the core fields; the contact is only imported if it has a name
								ContactAccess.ContactField[] contactFields = null;
								ContactAccess.ContactFieldsIterator contactIterator = getContactAccess().getFields(
												oContactHandle,
												1472L);

								final ContentValues oCoreValues = new ContentValues();
								if (contactIterator != null) {
									// The nickname is held aside and written later as a separate
									// field; every other core field goes through setCoreValues
									// into oCoreValues.
									oContactField = contactIterator.next();

									while (oContactField != null) {

										if (oContactField.Kind == ContactAccess.KIND_NICKNAME) {

											nickname = oContactField.Data1;
											
											if (!TextUtils.isEmpty(nickname)) {
												mbContactImportted = true;
											}

											if (AppConfig.DEBUG) {
												Log.d("PHONEBOOK", TAG + "KIND_NICKNAME" + " : ");
											}
											if (AppConfig.DEBUG) {
												Log.d("PHONEBOOK", TAG + "..........nickname = " + nickname);
											}
										
										} else {
											setCoreValues(oCoreValues, oContactHandle, oContactField);
										}

										oContactField = contactIterator.next();

									} // while

									
									
									// When neither a nickname nor a name field marked the contact,
									// the display name from getName is used as the given name,
									// provided it is non-empty and contains no '@'.
									if (!mbContactImportted && TextUtils.isEmpty(oCoreValues.getAsString("NAME_GIVEN_NAME"))) {
									
										String displayName2 = getContactAccess().getName(
										                             ContactAccessFactory.create(oContactHandle.ContactId));

										if (AppConfig.DEBUG) {
											Log.d("PHONEBOOK", TAG + "..........displayName with getName = " + displayName2);
										}

										if (isDisplayNameValid(displayName2)) {
											oCoreValues.put("NAME_GIVEN_NAME", displayName2);
											mbContactImportted = true;
										}
									}
									
								}

								// Only marked contacts are added. Starred status is copied as "1"
								// and otherwise left unset.
								if (mbContactImportted) {
									// if the source contact is starred
									if (getContactAccess().isStarred(oContactHandle)) {
										oCoreValues.put("STARRED", "1");
									}

									// The new contact is created from the core values alone; its
									// RawContactId is the target for every remaining field.
									ContactHandle oNewContactHandle = mContactAccess.add(oCoreValues, null);
									if ((oNewContactHandle == null) || oNewContactHandle.isEmpty()) {
										if (AppConfig.DEBUG) {
											Log.e("PHONEBOOK", TAG + "invokeImport invalid contact handle " + ContactId);
										}

									} else {
										if (AppConfig.DEBUG) {
											Log.d("PHONEBOOK", TAG + "invokeImport rawcontact " + oNewContactHandle.RawContactId);
										}
										if (oNewContactHandle.RawContactId > 0) {
											if (ContactId > 0) {
												if (AppConfig.DEBUG) {
													Log.d("PHONEBOOK", TAG + "invokeImport parse contact id " + ContactId);
												}
												// import all fields
												ContactAccess.ContactFieldsIterator allFieldsIterator = getContactAccess().getAllFields(
																						theContactHandle,
																						10815L,
																						ContactAccountFactory.deserialize(mContext));
												if (allFieldsIterator != null) {
													int i = 0;
													int iCount = 0;
													// The array holds the iterator count plus one slot
													// for the nickname. Name and nickname fields from
													// the iterator, and fields without a URI, are not
													// stored. For example, 5 fields plus a nickname give
													// 6 slots; if one field is a name field, 5 are
													// filled.
													iCount = allFieldsIterator.getCount();
													if (!TextUtils.isEmpty(nickname)) {
														iCount++;
													}
													contactFields = new ContactAccess.ContactField[iCount];

													// The nickname goes first, as a new field bound to
													// the new raw contact, because the core pass kept it
													// out of oCoreValues.
													if (!TextUtils.isEmpty(nickname)) {
														oContactField = getContactAccess().newField(
																	ContactAccess.KIND_NICKNAME, null);
														oContactField.Data1 = nickname;
														oContactField.RawContactId = oNewContactHandle.RawContactId;
														contactFields[i++] = oContactField;

														if (AppConfig.DEBUG) {
															Log.d("PHONEBOOK", TAG + "new nickname field : " + oContactField.Data1);
														}
													}

													oContactField = allFieldsIterator.next();
													while (oContactField != null) {

														// Names are already in the core values and the
														// nickname was added above, so both kinds are
														// skipped here.
														if ((oContactField.Kind != ContactAccess.KIND_NAME)
																&& (oContactField.Kind != ContactAccess.KIND_NICKNAME)) {
															final Uri resoluredUri = manageContactField(oNewContactHandle, oContactField);
															if (resoluredUri != null) {
																contactFields[i++] = oContactField;
															} else {
																if (AppConfig.DEBUG) {
																	Log.w("PHONEBOOK", TAG + "invokeImport manageContactField unknow field "
																			+ oContactField.toString() + " oNewContactHandle "
																			+ oNewContactHandle.toString());
																}
															}
														}
														oContactField = allFieldsIterator.next();
													} // while

													// length counts slots, including the nickname slot,
													// rather than the fields actually stored.
													if (contactFields.length > 0) {
														if (!mContactAccess.addField(oNewContactHandle, contactFields)) {
															if (AppConfig.DEBUG) {
																Log.e(	"PHONEBOOK",
																		TAG + "invokeImport addField FAILED oNewContactHandle "
																				+ oNewContactHandle.toString());
															}
														}
													} else {
														if (AppConfig.DEBUG) {
															Log.w("PHONEBOOK", TAG + "invokeImport manageContactField nothing to Update ");
														}
													}

												} else {
													if (AppConfig.DEBUG) {
														Log.w("PHONEBOOK", TAG + "invokeImport invalid contactIterator");
													}
												}

											} else {
												if (AppConfig.DEBUG) {
													Log.e("PHONEBOOK", TAG + "invokeImport invalid ContactHandle");
												}
											}

										} else {
											if (AppConfig.DEBUG) {
												Log.e("PHONEBOOK", TAG + "invokeImport invalid rawcontact");
											}
										}
									}
								} else {
									if (AppConfig.DEBUG) {
										Log.e(	"PHONEBOOK",
												TAG + "invokeImport contact NOT aggreated due to empty core value " + ContactId);
									}
								}

							} else {
								if (AppConfig.DEBUG) {
									Log.e("PHONEBOOK",
											TAG + "invokeImport contact handle empty or invalid " + oContactHandle.toString());
								}
							}
						}
					} else {
						if (AppConfig.DEBUG) {
							Log.w("PHONEBOOK",
									TAG + "invokeImport contact already exist " + oContactHandleToCheck.toString());
						}
					}
				} while (mCursor.moveToNext() && !mCanceled);
			} // if
			} finally {
			// Runs on every exit from the walk, so the cursor is never left open; getCount returns
			// 0 afterwards.
			mCursor.close();
			mCursor = null;
			mImportInvoked = false;
			}
		}
	}

	/**
	 * return the number of elements to treat
	 * 
	 * @return the number of elements
	 */
	@Override
	public int getCount() {
		// 0 before startQuery has built a cursor and after invokeImport has finished.
		return mCursor == null ? 0 : mCursor.getCount();
	}

	/**
	 * Deletes all contacts of the account
	 * 
	 * @throws InterruptedException
	 *             exception of cancel
	 */
	private void deleteOldContact() throws InterruptedException {
		// Removes every contact of mContactAccount; nothing happens when mContactAccess is null.
		if (mContactAccess != null) {
			mContactAccess.deleteAllContacts(mContactAccount);
		}
	}
	
	/**
	 * Writes name, photo and birthday into the keyed ContentValues used by mContactAccess.add;
	 * other kinds are ignored. Name fields count only when structured names are supported, and
	 * otherwise leave the flag untouched.
	 */
	private void setCoreValues(final ContentValues a_ContentValues, final ContactHandle a_ContactHandle, final ContactAccess.ContactField a_ContactField){
		switch (a_ContactField.Kind) {
			case ContactAccess.KIND_NAME:
				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + "KIND_NAME" + " : ");
				}
				if (getContactAccess().supportStructuredName()) {
					final String displayName = a_ContactField.Data1;
					final String givenName = a_ContactField.Data2;
					final String lastName = a_ContactField.Data3;
					final String prefix = a_ContactField.Data4;
					final String middleName = a_ContactField.Data5;
					final String suffix = a_ContactField.Data6;
					if (AppConfig.DEBUG) {
						Log.d("PHONEBOOK", TAG + "..........displayName = " + displayName);
					}
					if (AppConfig.DEBUG) {
						Log.d("PHONEBOOK", TAG + "..........givenName = " + givenName);
					}
					if (AppConfig.DEBUG) {
						Log.d("PHONEBOOK", TAG + "..........lastName = " + lastName);
					}
					if (AppConfig.DEBUG) {
						Log.d("PHONEBOOK", TAG + "..........prefix = " + prefix);
					}
					if (AppConfig.DEBUG) {
						Log.d("PHONEBOOK", TAG + "..........firstName = " + middleName);
					}
					if (AppConfig.DEBUG) {
						Log.d("PHONEBOOK", TAG + "..........suffix = " + suffix);
					}

					// a contact without any usable name is not imported
					if (TextUtils.isEmpty(givenName) && TextUtils.isEmpty(lastName) && !isDisplayNameValid(displayName)) {
						if (AppConfig.DEBUG) {
							Log.w("PHONEBOOK", TAG + "..........name empty NOT IMPORTED ");
						}
						mbContactImportted = false;
						break;
					}

					// Data5 is stored as NAME_MIDDLE_NAME.
					a_ContentValues.put("NAME_MIDDLE_NAME", middleName);
					// The given name is used only alongside a last name; otherwise the display
					// name takes its place. For example, given "Ann", last name empty and display
					// name "Ann Lee" store "Ann Lee" with an empty family name.
					if(!TextUtils.isEmpty(lastName)){
						a_ContentValues.put("NAME_GIVEN_NAME", givenName);
					} else {
						a_ContentValues.put("NAME_GIVEN_NAME", displayName);
					}
					a_ContentValues.put("NAME_FAMILY_NAME", lastName);
					a_ContentValues.put("NAME_PREFIX", prefix);
					a_ContentValues.put("NAME_SUFFIX", suffix);
					
					mbContactImportted = true;
				}
				break;
			case ContactAccess.KIND_PHOTO:
				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + "KIND_PHOTO" + " : ");
				}
				// The photo is stored as the field's raw Blob.
				a_ContentValues.put("PHOTO", a_ContactField.Blob);
				break;
			case ContactAccess.KIND_BIRTHDAY:
				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + "KIND_BIRTHDAY" + " : " + "data1 " + a_ContactField.Data1);
				}
				a_ContentValues.put("BIRTHDAY", a_ContactField.Data1);
				break;
			default:
		}

	}
	
	/**
	 * Rebinds the field in place to the new raw contact and returns its FieldUri. Null means the
	 * handle is null or empty or the field has no URI, and the caller then drops the field.
	 */
	private Uri manageContactField(ContactHandle a_NewContactHandle, ContactAccess.ContactField a_ContactField) {
		Uri resolutUri = null;
		if ((a_NewContactHandle != null) && !a_NewContactHandle.isEmpty()) {
			if (AppConfig.DEBUG) {
				Log.d(	"PHONEBOOK", TAG + "manageContactField a_ContactField Kind "
						+ a_ContactField.Kind + " RawContactId " + a_NewContactHandle.RawContactId);
			}
			a_ContactField.RawContactId = a_NewContactHandle.RawContactId;
			resolutUri = a_ContactField.FieldUri;
		}
		return resolutUri;
	}
	
	private boolean isHtcSense() {
		// A device object is created on every call; the check is a type test against
		// BHtcSenseDevice.
		return AndroidDeviceFactory.createDevice(mContext) instanceof BHtcSenseDevice;
	}
	
	private boolean isDisplayNameValid(String displayName) {
		// Valid means non-empty and containing no '@'; for example "Ann Lee" passes and "ann@x"
		// fails.
		return !(TextUtils.isEmpty(displayName) || displayName.contains("@"));
	}
	
}
