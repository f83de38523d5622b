/* Stand-in for the app's backend: member-to-member mail (inbox, sent, counts, read, send, delete) and the
 * mail contacts. */
package com.tortevex.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import com.tortevex.stub.StubServer.Mode;

/**
 * Endpoints #26-#34 of the API catalogue. Pages are 0-based, newest message first.
 */
final class MailApi {

	/** Key of the message list in MLSMailResponse. */
	static final String LIST_KEY = "items";

	private final StubServer server;
	private final State state;

	MailApi(StubServer server) {
		this.server = server;
		this.state = server.state;
	}

	void register() {
		server.route("POST", "/api/rest/oauth/messaging/inbox", Mode.OAUTH, c -> page(c, box(c.user, true)));
		server.route("POST", "/api/rest/oauth/messaging/sentmessages", Mode.OAUTH, c -> page(c, box(c.user, false)));
		server.route("GET", "/api/rest/oauth/messaging/inboxcount", Mode.OAUTH, this::inboxCount);
		server.route("GET", "/api/rest/oauth/messaging/sentmessagecount", Mode.OAUTH, this::sentCount);
		server.route("GET", "/api/rest/oauth/messaging/message/(\\d+)", Mode.OAUTH, this::message);
		server.route("DELETE", "/api/rest/oauth/messaging/message/(\\d+)", Mode.OAUTH, this::delete);
		server.route("POST", "/api/rest/oauth/messaging/message/", Mode.OAUTH, this::send);
		server.route("GET", "/api/rest/oauth/contacts/", Mode.OAUTH, this::contacts);
		server.route("POST", "/api/rest/oauth/contacts/entry", Mode.OAUTH, this::addContact);
	}

	/** The member's inbox or sent messages, newest first, without those deleted on that side. */
	private List<State.Message> box(State.Member m, boolean inbox) {
		List<State.Message> list = new ArrayList<State.Message>();
		for (int i = state.messages.size() - 1; i >= 0; i--) {
			State.Message msg = state.messages.get(i);
			if (inbox ? msg.recipient == m.usernum && !msg.deletedByRecipient : msg.sender == m.usernum && !msg.deletedBySender) {
				list.add(msg);
			}
		}
		return list;
	}

	private Call.Reply page(Call c, List<State.Message> all) {
		int page = (int) Math.max(0, Call.number(c.json(), "pageno", 0));
		int size = (int) Math.min(100, Math.max(1, Call.number(c.json(), "pagesize", 20)));
		ObjectNode n = Call.obj();
		n.put("count", all.size());
		ArrayNode list = n.putArray(LIST_KEY);
		for (int i = page * size; i < all.size() && i < (page + 1) * size; i++) {
			list.add(json(all.get(i)));
		}
		return Call.Reply.ok(n);
	}

	private Call.Reply inboxCount(Call c) {
		List<State.Message> all = box(c.user, true);
		int unread = 0;
		for (State.Message msg : all) {
			unread += msg.read ? 0 : 1;
		}
		return Call.Reply.ok(Call.obj("messageCount", all.size(), "unreadMessageCount", unread));
	}

	private Call.Reply sentCount(Call c) {
		return Call.Reply.ok(Call.obj("messageCount", box(c.user, false).size(), "unreadMessageCount", 0));
	}

	private String name(long usernum) {
		State.Member m = state.members.get(usernum);
		return m == null ? "" : m.fullName();
	}

	private ObjectNode json(State.Message msg) {
		Date sent = new Date(msg.sent);
		return Call.obj("id", msg.id, "senderId", msg.sender, "recipientId", msg.recipient, "sender", name(msg.sender),
				"recipient", name(msg.recipient), "subject", msg.subject, "body", msg.body,
				"relationshipType", msg.relationshipType, "messageType", msg.messageType, "read", msg.read,
				"sentDate", msg.sent, "sentDateText", new SimpleDateFormat("MM/dd/yyyy").format(sent),
				"sentDateTimeText", new SimpleDateFormat("MM/dd/yyyy h:mm a").format(sent));
	}

	/** The caller's side of a message; null when it is neither to nor from the caller (or deleted there). */
	private State.Message own(State.Member m, long id) {
		for (State.Message msg : state.messages) {
			if (msg.id == id && ((msg.recipient == m.usernum && !msg.deletedByRecipient)
					|| (msg.sender == m.usernum && !msg.deletedBySender))) {
				return msg;
			}
		}
		return null;
	}

	private Call.Reply message(Call c) {
		State.Message msg = own(c.user, c.groupLong(1));
		if (msg == null) {
			// 401 without "invalid_token" ends as NotLoggedIn, which the message screen maps to
			// MailRecipientMismatch and closes.
			throw Call.status(401, "recipient_mismatch");
		}
		if (msg.recipient == c.user.usernum) {
			msg.read = true;
		}
		return Call.Reply.ok(json(msg));
	}

	private Call.Reply delete(Call c) {
		State.Message msg = own(c.user, c.groupLong(1));
		Call.check(msg != null, "Message not found");
		if (msg.recipient == c.user.usernum) {
			msg.deletedByRecipient = true;
		}
		if (msg.sender == c.user.usernum) {
			msg.deletedBySender = true;
		}
		return Call.Reply.ok();
	}

	/** Contacts, plus anyone who wrote to the member (so a reply goes through). */
	private boolean mayWriteTo(State.Member from, long to) {
		if (from.contacts.contains(to)) {
			return true;
		}
		for (State.Message msg : state.messages) {
			if (msg.sender == to && msg.recipient == from.usernum) {
				return true;
			}
		}
		return false;
	}

	private Call.Reply send(Call c) {
		long senderId = Call.number(c.json(), "senderId", -1);
		long recipientId = Call.number(c.json(), "recipientId", -1);
		Call.check(senderId == c.user.usernum, "You can only send messages as yourself");
		State.Member recipient = state.member(recipientId);
		Call.check(recipient != null && recipientId != senderId, "Unknown recipient");
		// MailRecipientMismatch: the recipient is not among the sender's contacts.
		Call.check(mayWriteTo(c.user, recipientId), recipient.fullName() + " is not in your contacts");
		String subject = c.json().path("subject").getTextValue();
		String body = c.json().path("body").getTextValue();
		Call.check(!Call.blank(subject) || !Call.blank(body), "Please enter a subject or a message");
		State.Message msg = new State.Message();
		msg.id = state.nextMessageId++;
		msg.sender = senderId;
		msg.recipient = recipientId;
		msg.subject = subject == null ? "" : subject;
		msg.body = body == null ? "" : body;
		msg.relationshipType = c.text("relationshipType");
		msg.sent = System.currentTimeMillis();
		state.messages.add(msg);
		return Call.Reply.ok();
	}

	private Call.Reply contacts(Call c) {
		ObjectNode n = Call.obj();
		ArrayNode list = n.putArray("contacts");
		List<State.Member> contacts = new ArrayList<State.Member>();
		for (long usernum : c.user.contacts) {
			State.Member m = state.member(usernum);
			if (m != null) {
				contacts.add(m);
			}
		}
		contacts.sort((a, b) -> a.fullName().compareToIgnoreCase(b.fullName()));
		for (State.Member m : contacts) {
			list.add(Call.obj("ownerUsernum", c.user.usernum, "usernum", m.usernum, "firstName", m.firstName,
					"lastName", m.lastName));
		}
		return Call.Reply.ok(n);
	}

	private Call.Reply addContact(Call c) {
		long owner = Call.number(c.json(), "ownerUsernum", c.user.usernum);
		long usernum = Call.number(c.json(), "usernum", -1);
		Call.check(owner == c.user.usernum, "You can only add to your own contacts");
		Call.check(state.member(usernum) != null && usernum != c.user.usernum, "Unknown member");
		c.user.contacts.add(usernum);
		return Call.Reply.ok();
	}
}
