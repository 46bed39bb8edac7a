/*
 * Checks the registration form's field validation under Robolectric with no backend. register
 * fills every field, sets the terms box and taps the register button, and each test then reads the
 * error set on each view. Errors are compared through String.valueOf, so a missing error would
 * read as the text "null"; only assertNull proves a field passed.
 */
package de.melratix.androidapp.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

	private static RegistrationActivity register(String username, String email, String mobile, String password, String confirmation, boolean terms) {
		// A fresh activity per call, so errors from an earlier form never carry over; setup()
		// inflates the views the fields below refer to.
		RegistrationActivity form = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		form.etUsername.setText(username);
		form.etEmail.setText(email);
		form.etMobileNumber.setText(mobile);
		form.etPassword.setText(password);
		form.etConfirmPassword.setText(confirmation);
		form.cbTerms.setChecked(terms);
		form.btnRegister.performClick();
		return form;
	}

	@Test public void aCompleteFormPassesEveryCheck() {
		RegistrationActivity form = register("carla", "carla@example.com", "0821234567", "secret1", "secret1", true);
		assertNull(form.etUsername.getError());
		assertNull(form.etEmail.getError());
		assertNull(form.etMobileNumber.getError());
		assertNull(form.etPassword.getError());
		assertNull(form.etConfirmPassword.getError());
		assertNull(form.cbTerms.getError());
	}

	@Test public void eachWrongFieldIsMarkedAtOnce() {
		// Each value breaks one rule: a two-letter username, an address without a domain, a
		// twelve-character number ending in a letter, a five-character password, a mismatched
		// confirmation and unchecked terms; all six errors must appear after a single click.
		RegistrationActivity form = register("ca", "carla@", "27821234567x", "short", "other", false);
		assertEquals("Username should be between 3 & 15 Characters", String.valueOf(form.etUsername.getError()));
		assertEquals("Invalid Email Address Format", String.valueOf(form.etEmail.getError()));
		assertEquals("Mobile Number should be either 10 or 11 characters in length", String.valueOf(form.etMobileNumber.getError()));
		assertEquals("Password should be at least 6 characters", String.valueOf(form.etPassword.getError()));
		assertEquals("Passwords do not match", String.valueOf(form.etConfirmPassword.getError()));
		assertEquals("Please accept our 'Terms and Conditions' & 'Privacy Policy'", String.valueOf(form.cbTerms.getError()));
	}

	@Test public void mobileNumbersMustStartWithTheirPrefix() {
		// Ten digits starting with 8 fail the leading-zero rule, eleven digits starting with 0
		// fail the leading-27 rule, and eleven digits starting with 27 pass.
		assertEquals("Mobile Numbers that are 10 Characters in length should start with a '0'",
				String.valueOf(register("carla", "carla@example.com", "8212345678", "secret1", "secret1", true).etMobileNumber.getError()));
		assertEquals("Mobile Numbers that are 11 Characters in length should start with a '27'",
				String.valueOf(register("carla", "carla@example.com", "08212345678", "secret1", "secret1", true).etMobileNumber.getError()));
		assertNull(register("carla", "carla@example.com", "27821234567", "secret1", "secret1", true).etMobileNumber.getError());
	}
}
