package com.dalvato.sync.client.engine.parser;

/**
 * SyncML 1.2 WBXML code pages. Every tag has one global id (a TagTable id): SyncML page 0 keeps
 * its token, MetInf page 1 is 64 + token, DevInf page 2 is 128 + token, and the credential pages
 * 9 (social-network account) and 10 (profile) are 197 + token (202 root ... 229 account id).
 */
public final class SYNCMLENUM {

	public static final String SYNCML_PUBLIC_ID = "-//SYNCML//DTD SyncML 1.2//EN";
	public static final String DEVINF_PUBLIC_ID = "-//SYNCML//DTD DevInf 1.2//EN";
	public static final int PAGE_SYNCML = 0;
	public static final int PAGE_METINF = 1;
	public static final int PAGE_DEVINF = 2;

	/** WBXML public id 0x1209: social-network account items, code page 9 */
	public static final TWbXmlExtension SnCredentialExtension = new TWbXmlExtension(0x1209, 9);
	/** WBXML public id 0x120A: profile items, code page 10 */
	public static final TWbXmlExtension ProfileCredentialExtension = new TWbXmlExtension(0x120A, 10);

	/** SyncML tags, code page 0 */
	public static final class SyncML {
		public static final int Add = 5;
		public static final int Alert = 6;
		public static final int Archive = 7;
		public static final int Atomic = 8;
		public static final int Chal = 9;
		public static final int Cmd = 10;
		public static final int CmdID = 11;
		public static final int CmdRef = 12;
		public static final int Copy = 13;
		public static final int Cred = 14;
		public static final int Data = 15;
		public static final int Delete = 16;
		public static final int Exec = 17;
		public static final int Final = 18;
		public static final int Get = 19;
		public static final int Item = 20;
		public static final int Lang = 21;
		public static final int LocName = 22;
		public static final int LocURI = 23;
		public static final int Map = 24;
		public static final int MapItem = 25;
		public static final int Meta = 26;
		public static final int MsgID = 27;
		public static final int MsgRef = 28;
		public static final int NoResp = 29;
		public static final int NoResults = 30;
		public static final int Put = 31;
		public static final int Replace = 32;
		public static final int RespURI = 33;
		public static final int Results = 34;
		public static final int Search = 35;
		public static final int Sequence = 36;
		public static final int SessionID = 37;
		public static final int SftDel = 38;
		public static final int Source = 39;
		public static final int SourceRef = 40;
		public static final int Status = 41;
		public static final int Sync = 42;
		public static final int SyncBody = 43;
		public static final int SyncHdr = 44;
		public static final int SyncML = 45;
		public static final int Target = 46;
		public static final int TargetRef = 47;
		public static final int Reserved = 48;
		public static final int VerDTD = 49;
		public static final int VerProto = 50;
		public static final int NumberOfChanges = 51;
		public static final int MoreData = 52;
		public static final int Field = 53;
		public static final int Filter = 54;
		public static final int Record = 55;
		public static final int FilterType = 56;
		public static final int SourceParent = 57;
		public static final int TargetParent = 58;
		public static final int Move = 59;
		public static final int Correlator = 60;
	}

	/** MetInf tags, code page 1 */
	public static final class MetInf {
		public static final int Anchor = 69;
		public static final int EMI = 70;
		public static final int Format = 71;
		public static final int FreeID = 72;
		public static final int FreeMem = 73;
		public static final int Last = 74;
		public static final int Mark = 75;
		public static final int MaxMsgSize = 76;
		public static final int Mem = 77;
		public static final int MetInf = 78;
		public static final int Next = 79;
		public static final int NextNonce = 80;
		public static final int SharedMem = 81;
		public static final int Size = 82;
		public static final int Type = 83;
		public static final int Version = 84;
		public static final int MaxObjSize = 85;
		public static final int FieldLevel = 86;
	}

	/** DevInf tags, code page 2 */
	public static final class DevInf {
		public static final int CTCap = 133;
		public static final int CTType = 134;
		public static final int DataStore = 135;
		public static final int DataType = 136;
		public static final int DevID = 137;
		public static final int DevInf = 138;
		public static final int DevTyp = 139;
		public static final int DisplayName = 140;
		public static final int DSMem = 141;
		public static final int Ext = 142;
		public static final int FwV = 143;
		public static final int HwV = 144;
		public static final int Man = 145;
		public static final int MaxGUIDSize = 146;
		public static final int MaxID = 147;
		public static final int MaxMem = 148;
		public static final int Mod = 149;
		public static final int OEM = 150;
		public static final int ParamName = 151;
		public static final int PropName = 152;
		public static final int Rx = 153;
		public static final int Rx_Pref = 154;
		public static final int SharedMem = 155;
		public static final int MaxSize = 156;
		public static final int SourceRef = 157;
		public static final int SwV = 158;
		public static final int SyncCap = 159;
		public static final int SyncType = 160;
		public static final int Tx = 161;
		public static final int Tx_Pref = 162;
		public static final int ValEnum = 163;
		public static final int VerCT = 164;
		public static final int VerDTD = 165;
		public static final int XNam = 166;
		public static final int XVal = 167;
		public static final int UTC = 168;
		public static final int SupportNumberOfChanges = 169;
		public static final int SupportLargeObjs = 170;
		public static final int Property = 171;
		public static final int PropParam = 172;
		public static final int MaxOccur = 173;
		public static final int NoTruncate = 174;
		public static final int Filter_Rx = 176;
		public static final int FilterCap = 177;
		public static final int FilterKeyword = 178;
		public static final int FieldLevel = 179;
		public static final int SupportHierarchicalSync = 180;
	}

	/** Maps (code page, token) to global tag ids and back. */
	public static final class TagTable {

		private static int base(int a_Page) {
			switch (a_Page) {
			case PAGE_SYNCML:
				return 0;
			case PAGE_METINF:
				return 64;
			case PAGE_DEVINF:
				return 128;
			case 9:
			case 10:
				return 197;
			default:
				return -1;
			}
		}

		/** @return the global id of a token of a page, 0 when unknown */
		public static int getSyncMlId(int a_Page, int a_Token) {
			int base = base(a_Page);
			if (base < 0 || a_Token < 5 || a_Token > 0x3F) {
				return 0;
			}
			return base + a_Token;
		}

		/** @return the code page of a global id; the credential ids are on a_DefaultPage */
		public static int getPage(int a_Id, int a_DefaultPage) {
			if (a_Id >= 202) {
				return a_DefaultPage;
			} else if (a_Id >= 133) {
				return PAGE_DEVINF;
			} else if (a_Id >= 69) {
				return PAGE_METINF;
			}
			return PAGE_SYNCML;
		}

		/** @return the token of a global id within its page */
		public static int getToken(int a_Id, int a_Page) {
			return a_Id - base(a_Page);
		}
	}
}
