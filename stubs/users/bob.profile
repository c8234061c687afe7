# Sample user of the sign-in and profile server stand-in (stubs/):
# signed in, but without the right to execute NetMail.
preferredlocale: en_US
mail: bob@localhost
sunPortalNetmailIMAPServerName: localhost
sunPortalNetmailIMAPUserid: bob
sunPortalNetmailIMAPPassword: c2VjcmV0
sunPortalNetmailSMTPServerName: localhost
sunPortalNetmailPersonalAddressBook:
