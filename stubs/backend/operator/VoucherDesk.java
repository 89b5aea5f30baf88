package operator;

/**
 * Decides top-up vouchers for the stand-in server. The server's own desk refuses every voucher
 * (billing stays in force); only test code may plug in another desk with
 * {@link OperatorServer#setVoucherDesk(VoucherDesk)}.
 */
public interface VoucherDesk
{
	/** The desk the server starts with: it accepts nothing. */
	VoucherDesk REFUSING = (msisdn, amount, voucher) -> false;

	/**
	 * @return true when the voucher pays the amount to the subscriber's balance
	 */
	boolean accept(String msisdn, float amount, String voucher);
}
