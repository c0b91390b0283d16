package MidaVia;

/**
 * The publisher of an archive: a URL whose text lists the base URLs of its subscribed servers,
 * one to a line.
 */
class BackCheck {
	String publisher;
	Mapper mapper;
	BackCheck (String publisher, JSPhandler jh) {
		this.publisher = publisher;
		// Building the Mapper reads the publisher URL at once, so construction waits on that
		// request.
		mapper = new Mapper (jh, publisher);
	}
	final MapperIntf getMapper () {
		return mapper;
	}
}
