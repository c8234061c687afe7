# Sample user of the sign-in and profile server stand-in (stubs/).
# One "attribute: value" line a value; a bare "attribute:" has no value.
sunPortalNetmailExecutable: true
preferredlocale: en_US
mail: alice@localhost
sunPortalNetmailIMAPServerName: localhost
sunPortalNetmailIMAPUserid: alice
# the stand-in's encryption of "secret"
sunPortalNetmailIMAPPassword: c2VjcmV0
sunPortalNetmailSMTPServerName: localhost
sunPortalNetmailSentMessagesFolder: Sent
sunPortalNetmailLogMessages: true
sunPortalNetmailLDAPServers: name="People", server="localhost:3389", base="dc=example,dc=com"
sunPortalNetmailPersonalAddressBook: bob,bob@localhost
sunPortalNetmailPersonalAddressBook: carol,carol@example.com
sunPortalNetmailPersonalAddressBook: team,bob@localhost carol@example.com
