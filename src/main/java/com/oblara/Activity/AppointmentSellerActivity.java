package com.oblara.Activity;

import com.oblara.common.Define;

/**
 * 预约老师: the form of AppointmentOrderActivity sent to the booking call, with the seller's code
 * from the extra "sellerCode" (absent when opened from the home page) and a draft of its own.
 */
public class AppointmentSellerActivity extends AppointmentOrderActivity {
	public AppointmentSellerActivity() {
		mCall = "MakeAnAppointment";
		mCodeExtra = "sellerCode";
		mDraftKey = Define.APPOINTMENT_SELLER_MESSAGE;
	}
}
