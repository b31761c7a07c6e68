-- failed answers how it was called and how many times so far
local calls = 0

function failed(ok, html, header)
	calls = calls + 1
	return ok .. "|" .. calls
end
