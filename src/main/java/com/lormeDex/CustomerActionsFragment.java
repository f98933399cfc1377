package com.lormeDex;

import android.os.Bundle;

import com.data.model.Customer;

/**
 * A customer found by the search ("customer_data"): the customer's details, loaded and saved on
 * app_admin.php.
 */
public class CustomerActionsFragment extends EditFormFragment {

	@Override
	protected Bundle formArgs() {
		Customer customer = (Customer) getArguments().getSerializable("customer_data");
		Bundle args = args("customerDetails", "setCustomer", customer.getName());
		args.putString("load", "getCustomer");
		args.putString("query", "&cust_id=" + customer.getId());
		return args;
	}
}
