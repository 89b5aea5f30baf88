/*
 * Real-time log event that carries one registration-flow step from Type and inherits its creation
 * timestamp and delay from RTLog.
 */
package com.veldetia.smpl.pojo;

public class RFReport extends RTLog {

    private final Type event;

    public RFReport(Type type) {
        this.event = type;
    }

    public Type getType() {
        return event;
    }

    /**
     * Most steps pair a _SCREEN constant with a matching _CHECK constant. The rest cover automatic
     * or manual SMS code entry, SMS receipt, SMS timeout and the blocked case.
     */
    public enum Type {
        WELCOME_SCREEN,
        WELCOME_CHECK,
        ORDER_SIM_SCREEN,
        VALID_SIM_CHECK,
        ORDER_SIM_CHECK,
        TEC_SCREEN,
        TEC_CHECK,
        ROOTED_SCREEN,
        ROOTED_CHECK,
        PERMISSIONS_SCREEN,
        PERMISSIONS_CHECK,
        PHONE_NUMBER_SCREEN,
        PHONE_NUMBER_CHECK,
        SMS_CODE_SCREEN,
        SMS_CODE_FILLED_AUTOMATIC,
        SMS_CODE_FILLED_MANUAL,
        REGISTRATION_DONE_SCREEN,
        REGISTRATION_DONE_CHECK,
        PROMO_CODE_SCREEN,
        PROMO_CODE_CHECK,
        REGISTRATION_FAILED_SCREEN,
        REGISTRATION_FAILED_CHECK,
        EXTRA_INFO_SCREEN,
        EXTRA_INFO_CHECK,
        MAIN_APP_SCREEN,
        REG_BLOCKED,
        SMS_RECEIVED,
        SMS_TIMEOUT
    }

}
