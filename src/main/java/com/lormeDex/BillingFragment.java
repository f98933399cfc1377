/*
 * Lists the account's invoices: ListFragment asks for getInvoices, and showReply turns the reply
 * array into one row per invoice.
 */
package com.lormeDex;

import android.view.View;

import com.data.model.Invoice;
import com.selmedor.FormBuilder;

import org.json.JSONArray;

/**
 * The account's invoices: reference, date, total and payment status of each charge.
 */
public class BillingFragment extends ListFragment {

	@Override
	String action() {
		return "getInvoices";
	}

	@Override
	void showReply(int code, String reply) throws Exception {
		// Reference and total make the row's first line, and charge date and payment status the
		// second.
		for (Invoice invoice : FormBuilder.parseInvoices(new JSONArray(reply)))
			addRow(String.format("%s  %s", invoice.getInvoiceRef(), invoice.getTotalPrice()),
					String.format("%s  %s", invoice.getChargeDate(), invoice.getPaymentStatus()), invoice);
	}

	@Override
	public void onClick(View row) {
	}
}
