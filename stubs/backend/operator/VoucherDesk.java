package operator;

/**
 * Decides top-up vouchers for the stand-in server. The server's own desk refuses every voucher
 * (billing stays in force); only test code may plug in another desk with
 * {@link OperatorServer#setVoucherDesk(VoucherDesk)}.
 */
public interface VoucherDesk
{
	/** The desk the server starts with: it accepts nothing. */
	VoucherDesk REFUSING = (msisdn, amount, voucher) -> 0f;

	/**
	 * @param amount the amount the app asked for (0 when the voucher alone decides)
	 * @return what the voucher pays to the subscriber's balance; 0 or less refuses it
	 */
	float redeem(String msisdn, float amount, String voucher);
}
