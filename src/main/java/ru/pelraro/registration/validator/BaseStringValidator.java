/*
 * Shared base for the String validators. It loads a localized label for the space character and
 * provides getInvalidChars, which turns regex matches into a list of offending characters with no
 * duplicates. InvalidCharsResult then appends such a list to a resource message as a sentence, so
 * subclasses only choose a pattern and a string id.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.Authenticator.R;
import ru.pelraro.util.log.Log;

public abstract class BaseStringValidator extends UserDataValidator<String>
{
    protected final String mSpaceLabel;

    public String getSpaceLabel()
    {
        return mSpaceLabel;
    }

    protected BaseStringValidator(Context context)
    {
        mSpaceLabel = context.getString(R.string.space);
    }

    protected List<String> getInvalidChars(String pattern, String value)
    {
        Pattern mPattern = Pattern.compile(pattern);
        Matcher m = mPattern.matcher(value);
        List<String> charsList = new ArrayList<String>();
        // Each match is split into single characters, each added once in first-seen order; pattern
        // [^a-z]+ on "a b!c!" matches " ", "!" and "!", giving the space label and "!".
        while (m.find())
        {
            String group = m.group(0);
            char[] pattChars = group.toCharArray();
            for (char aCh : pattChars)
            {
                String aChLabel;
                if (aCh == ' ')
                    aChLabel = getSpaceLabel();
                else
                    aChLabel = String.valueOf(aCh);
                if (!charsList.contains(aChLabel))
                    charsList.add(aChLabel);
            }
        }
        return charsList;
    }

    public static class InvalidCharsResult extends ResStrResult
    {
        private final Log LOG = Log.getLog(InvalidCharsResult.class);
        List<String> charsList;

        InvalidCharsResult(int strRes, List<String> charsList)
        {
            super(strRes);
            // With nothing to append the message would be incomplete, so callers test isEmpty
            // before constructing this result.
            if (charsList.isEmpty())
                throw new IllegalArgumentException("charsList must be not empty");
            this.charsList = charsList;
        }

        @Override
        public String getErrorMessage(Context context)
        {
            // For ["#", "$", "%"] the text is the base message, "#, $", the localized and-word,
            // then "%"; a single character is appended after one space.
            if (charsList.size() == 1)
                return super.getErrorMessage(context) + " " + charsList.get(0);
            else
                return super.getErrorMessage(context)
                        + " " + TextUtils.join(", ", charsList.subList(0, charsList.size() - 1))
                        + " " + context.getString(R.string.and)
                        + " " + charsList.get(charsList.size() - 1);
        }

        public List<String> getCharsList()
        {
            return charsList;
        }
    }
}
