create table LanreraNewAcctReq (
	newAcctReqId BIGINT not null primary key,
	status VARCHAR(75),
	requestDate TIMESTAMP
);
