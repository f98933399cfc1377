package com.adapters;

/**
 * A pending request of the loyalty form (LoyaltyFormFragment keeps none while idle).
 */
public class RequestTask {
}
