package LormeNex;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;

/**
 * A point in time, in UTC.
 */
class DateValue {
	private Instant instant;

	DateValue(Instant instant) {
		this.instant = instant;
	}

	static DateValue now() {
		return new DateValue(Instant.now());
	}

	/**
	 * Parses an ISO date ("2024-05-01"), date and time ("2024-05-01 10:00:00" or with T) or a
	 * time with an offset ("2024-05-01T10:00:00+00:00").
	 */
	static DateValue parse(String text, boolean unused1, boolean unused2) throws MailChimpException {
		String s = text.trim().replace(' ', 'T');
		try {
			if (s.length() <= 10)
				return new DateValue(LocalDate.parse(s).atStartOfDay().toInstant(ZoneOffset.UTC));
			try {
				return new DateValue(OffsetDateTime.parse(s).toInstant());
			} catch (DateTimeParseException e) {
				return new DateValue(LocalDateTime.parse(s).toInstant(ZoneOffset.UTC));
			}
		} catch (DateTimeParseException e) {
			throw new MailChimpException("DateValue", "Invalid date value: [" + text + "]");
		}
	}

	/**
	 * Moves the time by that many days.
	 */
	void adjust(int days) {
		instant = instant.plus(days, ChronoUnit.DAYS);
	}

	long getTime() {
		return instant.toEpochMilli();
	}

	long getMillis() {
		return instant.toEpochMilli();
	}

	String format(String pattern) {
		return DateTimeFormatter.ofPattern(pattern).withZone(ZoneOffset.UTC).format(instant);
	}
}
