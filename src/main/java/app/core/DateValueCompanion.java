/*
 * Parses text into a DateValue. With the ISO date format it trims the input, reads it with
 * LocalDate.parse and rethrows parse errors as DateFormatException; any other format parses the
 * text itself.
 */
package app.core;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

public final class DateValueCompanion {
    public static DateValue parse(DateValueCompanion companion, String str) {
        // Read only to make sure the defaults class is initialized
        int i = DateValueDefaults.marker;
        DateFormatSpec format = (DateFormatSpec) DateFormats.isoDate.getValue();
        companion.getClass();
        NullChecks.checkParam(str, "input");
        NullChecks.checkParam(format, "format");
        // format was just read from DateFormats.isoDate, so this holds whenever getValue returns
        // the same object both times.
        if (format == ((DateFormatSpec) DateFormats.isoDate.getValue())) {
            try {
                String input = str.toString();
                NullChecks.checkParam(input, "input");
                // The DateTimeParseException is kept as the cause of DateFormatException.
                return new DateValue(LocalDate.parse(StringOps.trim(6, input.toString())));
            } catch (DateTimeParseException e) {
                throw new DateFormatException(e);
            }
        } else {
            return (DateValue) format.parse(str);
        }
    }

    public final SerializerDescriptorBase serializer() {
        return DateValueSerializer.INSTANCE;
    }
}
