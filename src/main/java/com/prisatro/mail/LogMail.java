/*
 * Carries the four parts of one log mail exactly as the constructor got them. The getters return
 * those same references, so the recipients array is shared with whoever passed it in.
 */
package com.prisatro.mail;

/**
 * A log mail: recipients, subject, content and the attached file.
 */
public class LogMail {

	private String[] m_recipients;
	private String m_subject;
	private String m_content;
	private String m_absoluteFilePath;

	public LogMail(String[] recipients, String subject, String content, String absoluteFilePath) {
		m_recipients = recipients;
		m_subject = subject;
		m_content = content;
		m_absoluteFilePath = absoluteFilePath;
	}

	public String[] getRecipientsArray() {
		return m_recipients;
	}

	public String getSubject() {
		return m_subject;
	}

	public String getContent() {
		return m_content;
	}

	public String getAbsoluteFilePath() {
		return m_absoluteFilePath;
	}
}
