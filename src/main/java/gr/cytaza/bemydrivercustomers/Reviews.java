package gr.cytaza.bemydrivercustomers;

/**
 * A driver's review. CompleteBookingActivity only declares a list of them.
 */
public class Reviews {
}
