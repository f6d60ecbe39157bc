// Stand-in for the reader driver's types (a device's library): the answers, settings and tag
// records that the simulated reader in com.handheld.uhfr.UHFRManager works with.
package com.uhf.api.cls;

public class Reader {

    public enum READER_ERR {
        MT_OK_ERR, MT_IO_ERR, MT_INVALID_PARA, MT_NO_TAG_ERR, MT_ACCESS_PWD_ERR, MT_CMD_FAILED_ERR
    }

    public enum Region_Conf {
        RG_NA(1), RG_EU(2), RG_PRC(3);

        private final int value;

        Region_Conf(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /** One tag of an inventory: its EPC and the data read with it (TID or another bank). */
    public static class TAGINFO {
        public byte[] EpcId;
        public short Epclen;
        public byte[] EmbededData;
        public short EmbededDatalen;
    }

    public enum Lock_Obj {
        LOCK_OBJECT_KILL_PASSWORD, LOCK_OBJECT_ACCESS_PASSWD, LOCK_OBJECT_BANK1, LOCK_OBJECT_BANK2, LOCK_OBJECT_BANK3
    }

    public enum Lock_Type {
        KILL_PASSWORD_UNLOCK, KILL_PASSWORD_LOCK, KILL_PASSWORD_PERM_LOCK, ACCESS_PASSWD_LOCK, ACCESS_PASSWD_PERM_LOCK,
        BANK1_LOCK, BANK1_PERM_LOCK, BANK2_LOCK, BANK2_PERM_LOCK, BANK3_LOCK, BANK3_PERM_LOCK
    }
}
