// Stand-in for Parse Server's Facebook auth adapter (which checks the token with the Graph
// API): the app's Facebook stand-in signs in with authData {id, access_token}; this accepts
// any such pair without calling Facebook, so the same id always maps to the same user.
// Parse is the global that Parse Server sets up.

module.exports = {
	validateAuthData: function (authData) {
		if (authData && authData.id && authData.access_token)
			return Promise.resolve();
		return Promise.reject(new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Facebook auth is invalid for this user.'));
	},
	validateAppId: function () {
		return Promise.resolve();
	}
};
