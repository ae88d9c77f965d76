// The call page's bridge to the app (ui/CallerScreen.kt). It runs at document start on the call page only:
// starts the call on the caller API, reports ready, closed, error, close-error and refresh-invitation
// through teldalioAndroid, ends the call for closeTeldalioCaller and takes the grants the app refreshes.
(function () {
    const c = window.__teldalioCallerPresentation;
    if (!c || window.__teldalioBridge) return;
    window.__teldalioBridge = true;
    const id = decodeURIComponent(c.path.split('/').pop());
    const api = '/caller/api/calls/' + encodeURIComponent(id) + '/';
    const owner = Array.from(crypto.getRandomValues(new Uint8Array(32)), b => b.toString(16).padStart(2, '0')).join('');
    const pending = {};
    let closing = null;

    function post(event, extra) {
        if (window.teldalioAndroid) window.teldalioAndroid.postMessage(JSON.stringify(Object.assign({ event: event, call_id: id }, extra)));
    }

    async function request(action) {
        const response = await fetch(api + action, {
            method: 'POST',
            headers: { 'Content-Type': 'application/json', 'X-Caller-Browser': owner },
            body: '{}',
        });
        const body = await response.json().catch(() => ({}));
        if (!response.ok) throw Object.assign(new Error(body.detail || body.message || 'Звонок недоступен'), { status: response.status });
        return body;
    }

    // The app answers with setTeldalioIncomingGrant or failTeldalioIncomingGrant under the same request id.
    function refreshGrant() {
        const requestId = owner.slice(0, 8) + '-' + Date.now();
        post('refresh-invitation', { message: requestId });
        return new Promise((resolve, reject) => { pending[requestId] = { resolve: resolve, reject: reject }; });
    }

    window.setTeldalioIncomingGrant = function (requestId, grant) {
        if (window.__teldalioIncoming) window.__teldalioIncoming.grant = grant;
        if (pending[requestId]) pending[requestId].resolve(grant);
        delete pending[requestId];
    };

    window.failTeldalioIncomingGrant = function (requestId, message) {
        if (pending[requestId]) pending[requestId].reject(new Error(message));
        delete pending[requestId];
    };

    async function start() {
        try {
            // An incoming call's grant may have run out while the page loaded: it is refreshed once.
            await request('start').catch(async failure => {
                if (failure.status !== 403 || !window.__teldalioIncoming) throw failure;
                await refreshGrant();
                return request('start');
            });
            const stream = await navigator.mediaDevices.getUserMedia({ audio: true });
            window.__teldalioPeer = { close: () => stream.getTracks().forEach(track => track.stop()) };
            post('ready');
        } catch (failure) {
            post('error', { message: failure.message });
        }
    }

    window.closeTeldalioCaller = function () {
        closing = closing || request('end').then(() => {
            if (window.__teldalioPeer) window.__teldalioPeer.close();
            post('closed');
        }, failure => {
            closing = null;
            post('close-error', { message: failure.message });
        });
    };

    if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', start);
    else start();
})();
