/*
 * A phone-number field that rewrites its text into "+<code> ddd ddd-dd-dd" form as the user types.
 * The text watcher passes the text to getFormatPhone, which splits the digits with the CountryCode
 * found for them and reports validity to the PhoneTextLengthChanged listener. The result is then
 * written back through setTextToNumber with the watcher detached. When no ICheckable accepts the
 * text, non-digits are stripped first. The hint and the focus prefill use the locale's country, or
 * DEFAULT when no constant matches it.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.registration.ui.CheckEditTextInterface;
import ru.pelraro.registration.ui.CountryCode;
import ru.pelraro.registration.ui.ICheckable;
import ru.pelraro.registration.ui.PhoneTextLengthChanged;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "PhoneEditor")
public class PhoneEditor extends EditText implements CheckEditTextInterface {
	private final static Log LOG = Log.getLog(PhoneEditor.class);

	private static final String HINT_SAMPLE = "1234567890";

	private ICheckable mCheck;
	/**
	 * Holds the last formatted text, and the watcher's deletion branch edits only while this is
	 * non-empty.
	 */
	private String mPrevText = "";
	private PhoneTextLengthChanged phoneChanged;
	
	
	public void setPhoneChanged(PhoneTextLengthChanged phoneChanged) {
		this.phoneChanged = phoneChanged;
	}

	public PhoneEditor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public PhoneEditor(Context context) {
		this(context, null);
	}

	public PhoneEditor(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.autoCompleteTextViewStyle);		
	}
	
	public void init() {
		setInputType(InputType.TYPE_CLASS_PHONE);
		// Field initializers run before the constructor body, so mPhoneWatcher and mPhoneFocus
		// already exist here.
		addTextChangedListener(mPhoneWatcher);
		setOnFocusChangeListener(mPhoneFocus);
		
		setHint(getHintPhone(getContext()));
	}
		
	public static String getHintPhone(Context context) {
		CountryCode countryCode = getCountryCode(context);
		// A known country shows its real code, while DEFAULT shows sample digits of its code
		// length. For example, a code length of 1 and a number length of 10 give +1 123 456-78-90.
		String phoneCode = countryCode == CountryCode.DEFAULT ? generatePhoneHint(countryCode.getPhoneCodeLength()) : String.valueOf(countryCode.getCode());
		String numberCode = formatPhoneSecondPart(countryCode,
				generatePhoneHint(countryCode.getPhoneNumberLength()));
		return formatFullPhone(phoneCode, numberCode);
	}

	private static String generatePhoneHint(int length) {
		StringBuilder result = new StringBuilder();		
		// Repeats the ten-digit sample until length is reached, so 13 gives 1234567890123 and 0
		// gives an empty string.
		while (result.length() < length) {
			result.append(HINT_SAMPLE.substring(0, Math.min(HINT_SAMPLE.length(), length - result.length())));			
		}
		return result.toString();		
	}
	
	public String getPhone() {
		// Keeps digits only, so +7 912 345-67-89 gives 79123456789.
		String oldString = getText().toString();
		String newString = "";		
		for (int i = 0; i < oldString.length(); i++) {
			char ch = oldString.charAt(i);
			if (ch >= '0' && ch <= '9') {
				newString += ch;
			}			
		}
		return newString;
	}
	
	private void setTextToNumber(String phone, int position){
		// The watcher is detached so this rewrite does not re-enter onTextChanged. position must
		// lie within the new text, or setSelection throws.
		removeTextChangedListener(mPhoneWatcher);
		setText(phone);
		setSelection(position);		
		addTextChangedListener(mPhoneWatcher);
	}
	
	private String getFormatPhone(String phone) {
		String countryCode, rPhone;
		// Empty text or a lone 0 gives an empty result.
		if(phone.length() != 0 && !phone.equals("0")){
			// Spaces, dashes, pluses and leading zeros are dropped before a single + is put back,
			// and text reduced to just + is returned as it is.
			countryCode= "+" + replaceWrongSymbols(phone);
			int end = countryCode.length();;
			if(end > 1){
				String numbers = countryCode.substring(1, end);
				CountryCode code = CountryCode.getCountryCode(numbers);
				// end is the last index of the code part. It is -1 only when the code length is 0,
				// which makes the result null and reports invalid.
				end = Math.min( code.getPhoneCodeLength() - 1, numbers.length() - 1 );
				int begin = 0; 
				
				if (end != -1 ) {
					countryCode = numbers.substring(begin, end + 1); //разбиение номера станы и номера телефона
					rPhone = numbers.substring(end + 1, numbers.length());
					
					boolean correctPhone = true;
					
					// Valid means from 5 up to the code's number length of digits after the code.
					if (rPhone.length() < getPhoneNumberMinLength(code) || rPhone.length() > getPhoneNumberMaxLength(code))
						correctPhone = false;
					
					
					// This can report false before the true below. With a maximum of 10 and 7
					// digits, both calls happen in that order.
					disableButton(code, rPhone.length());					
					
					rPhone = formatPhoneSecondPart(code, rPhone);
					rPhone = formatFullPhone(countryCode, rPhone);					
					
					if(correctPhone && phoneChanged != null)
						phoneChanged.onPhoneValidationChanged(true);							
						
					mPrevText = rPhone;
				} else {
					if(phoneChanged != null) {
						phoneChanged.onPhoneValidationChanged(false);
					}					
					rPhone = null;
				}
			} else
				rPhone = countryCode;
		} else {
			rPhone = "";
		}
		return rPhone;
	}
	
	private static String replaceWrongSymbols(String phone) {
		phone = phone.replaceAll(" ", "");
		phone = phone.replaceAll("-", "");
		phone = phone.replaceAll("\\+", "");
		
		while (phone.startsWith("0"))
			phone = phone.substring(1);		
		
		return phone;
	}
	
	/**
	 * For example, 79123456789 with a count of 4 and '*' gives +7 912 345-**-** when the code
	 * length is 1 and the number length 10. Separators are skipped and not counted.
	 */
	public static String getMaskedPhoneNumber(String phone, int maskSymbolCount, char maskSymbol) {
		String maskedNumber = replaceWrongSymbols(phone);
		CountryCode code = CountryCode.getCountryCode(maskedNumber);
		
		int end = Math.min( code.getPhoneCodeLength() - 1, maskedNumber.length() - 1 );
		int begin = 0;
		
		// When no split is possible, the bare digits are masked without formatting.
		if (end != -1 ) {
			String countryCode = maskedNumber.substring(begin, end + 1);
			String rPhone = maskedNumber.substring(end + 1, maskedNumber.length());
			rPhone = formatPhoneSecondPart(code, rPhone);
			maskedNumber = formatFullPhone(countryCode, rPhone);							
		}
		
		int countSymbol = 0;
		for(int i = maskedNumber.length() - 1; i >= 0; i--){
			if(countSymbol < maskSymbolCount){
				if(maskedNumber.charAt(i) >= '0' && maskedNumber.charAt(i) <= '9'){
					// Each step replaces one character with one, so the indexes to the left stay
					// valid as the loop moves on.
					maskedNumber = maskedNumber.substring(0, i) + maskSymbol + (i != maskedNumber.length() - 1 ? maskedNumber.substring(i + 1, maskedNumber.length()) : "" );
					countSymbol++;
				}
			} else {
				break;
			}							
		}
		

		
		return maskedNumber;
	}
	
	public static String formatFullPhone(String countryCode, String phoneNumber){
		if (!phoneNumber.equals(""))			
			return ("+" + countryCode + " " + phoneNumber);
		else
			return ("+" + countryCode);
	}
	
	private static String formatPhoneSecondPart(CountryCode code, String phone) {
		StringBuilder rPhone = new StringBuilder();
		for(int i = 0; i < phone.length(); i++){
			// Puts a space before the 4th digit and a dash before the 7th and 9th, and drops
			// digits past the code's number length.
			if(i == 3){
				rPhone.append(" ");
			}
			if( i == 6 || i == 8){
				rPhone.append("-");
			}
			rPhone.append(phone.charAt(i));
			if(i == getPhoneNumberMaxLength(code) - 1) {
				break;
			}
		}
		return rPhone.toString();		
	}
		
	private int getPhoneNumberMinLength(CountryCode code) {
		return 5;
	}
	
	private static int getPhoneNumberMaxLength(CountryCode code) {
		// A null code allows up to 15 digits.
		return (code == null) ? 15 : code.getPhoneNumberLength();
	}
	
	public void disableButton(CountryCode code, int count){
		// Reports invalid only while the count is below the maximum.
		if( count < getPhoneNumberMaxLength(code) && phoneChanged != null ) {
			phoneChanged.onPhoneValidationChanged(false);
		}
	}
	
	TextWatcher mPhoneWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String newString = "",  Text = ""+s;
			String regEx = "[0-9]+";
			if (!isCheck()) {				
				StringBuilder numberString = new StringBuilder();

				Pattern p = Pattern.compile(regEx);
				Matcher m = p.matcher(Text);

				while(m.find()) { 
					numberString.append(m.group(0));
				}
				newString = numberString.toString();
				setTextToNumber(newString, newString.length());
			} else {
				newString = Text;
			}
			// One character was replaced at a non-zero index, as happens when backspacing.
			if(before == 1 && start > 0){
				if(mPrevText.length() > 0 && newString.length() > 0){
					char ch = newString.charAt(newString.length() - 1);
					// A trailing separator left by the deletion is removed too, so backspace does
					// not stop on it.
					if(ch == ' ' || ch == '-'){
						newString = newString.substring(0, newString.length() - 1);
						setTextToNumber(newString, newString.length());
					} else {
						String fPhone = getFormatPhone(newString);
						if(!TextUtils.isEmpty(fPhone)){
							ch = fPhone.charAt(fPhone.length() - 1);
							if(ch == ' ' || ch == '-') {
								fPhone = fPhone.substring(0, newString.length() - 1 );
							}	
							// The cursor stays at the edit point, clamped to the new length.
							setTextToNumber(fPhone, Math.min(start, fPhone.length()));
						}
					}
				}
				mPrevText = newString;
			} else {
				// For typing or pasting, the text is reformatted and the cursor goes just after
				// the edited character.
				String fPhone = getFormatPhone(newString);
				// A null result, from a code length of 0, leaves the typed text as it is.
				if(fPhone != null){
					// A two-character result such as +7 puts the cursor at the end.
					if (fPhone.length() == 2){
						setTextToNumber(fPhone, fPhone.length());
					} else {
						if(start + 1 > fPhone.length()){
							setTextToNumber(fPhone, fPhone.length());
						} else {	
							char cIndent = fPhone.charAt(start);
							// If a separator now sits at the edit point, the cursor steps over it.
							if(cIndent != ' ' && cIndent != '-'){
								setTextToNumber(fPhone, start + 1);
							} else {
								setTextToNumber(fPhone, start + 2);
							}
						}
					}
				}
			}
		}
		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	public static CountryCode getCountryCode(Context context) {
		CountryCode result;
		String country = context.getResources().getConfiguration().locale.getCountry();
		try {
			// Matches the locale's country by constant name, and an empty or unknown country
			// throws and becomes DEFAULT.
			result = CountryCode.valueOf(country);
		} catch (IllegalArgumentException illegal) {
			result = CountryCode.DEFAULT;
		}
		return result;	
	}

	private OnFocusChangeListener mPhoneFocus = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus){
				// Prefills +code on focus only when the text is empty and the country is known,
				// and this setText does go through the watcher.
				if(getText().toString().equals("")){
					CountryCode countryCode = getCountryCode(getContext());
					if (countryCode != CountryCode.DEFAULT) {
						String newText = "+" + countryCode.getCode();
						setText(newText);
						setSelection(newText.length());
					}	
				}	
			}
		}			
	};
		
	@Override
	public void setOnCheck(ICheckable check) {
		mCheck = check;
	}

	@Override
	public boolean isCheck() {
		// Without a checker this is false, which makes the watcher strip non-digits.
		return (mCheck != null) ? mCheck.onCheck(this) : false;
	}
}
